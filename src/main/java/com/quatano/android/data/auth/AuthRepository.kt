package com.quatano.android.data.auth

private const val TAG = "authrepo"
