/*
 * The view accessors for layout activity_manage_account that the Kotlin Android Extensions plugin used to
 * generate (`import kotlinx.android.synthetic.main.activity_manage_account.*`): one extension property per
 * view id, looked up with findViewById on the activity.
 */
package kotlinx.android.synthetic.main.activity_manage_account

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import uk.co.dorvifen.fabricmobile.devapp.R

val Activity.bt_manage_account_login: Button get() = findViewById(R.id.bt_manage_account_login)
val Activity.bt_manage_account_forgot_password: Button get() = findViewById(R.id.bt_manage_account_forgot_password)
val Activity.bt_manage_account_logout: Button get() = findViewById(R.id.bt_manage_account_logout)
val Activity.tv_manage_account_email_address: EditText get() = findViewById(R.id.tv_manage_account_email_address)
val Activity.tv_manage_account_password: EditText get() = findViewById(R.id.tv_manage_account_password)
val Activity.tv_manage_account_title: TextView get() = findViewById(R.id.tv_manage_account_title)
val Activity.tv_manage_account_subtitle: TextView get() = findViewById(R.id.tv_manage_account_subtitle)
val Activity.tv_manage_account_logout: TextView get() = findViewById(R.id.tv_manage_account_logout)
