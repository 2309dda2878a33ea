/*
 * Room access to the aliases table, one row per tag. The Flowable queries emit again whenever the
 * table changes.
 */
package com.welredor.android.identify.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welredor.android.identify.db.model.AliasEntity
import com.welredor.android.identify.db.model.AliasInfo
import io.reactivex.Flowable

@Dao
internal interface AliasDao {

    @Query("SELECT tag, identity FROM aliases")
    fun aliases(): Flowable<List<AliasInfo>>

    @Query("SELECT * FROM aliases WHERE sent = 0")
    fun unsentAliases(): Flowable<List<AliasEntity>>

    /**
     * Lists aliases already sent whose properties still need sending.
     */
    @Query("SELECT * FROM aliases WHERE propertiesStale = 1 AND sent = 1")
    fun stalePropertyAliases(): Flowable<List<AliasEntity>>

    // only the row that was sent: an alias set again meanwhile stays unsent
    @Query("UPDATE aliases SET welredorId = :welredorId, sent = 1 WHERE tag = :tag AND identity IS :identity")
    fun markSent(tag: String, identity: String?, welredorId: String)

    /**
     * REPLACE on the tag key overwrites the whole row, so sent and welredorId take the new values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAliases(vararg aliases: AliasEntity)
}
