package com.welredor.android.thirdparty.api
