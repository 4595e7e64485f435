package com.quatano.android.protocol.impl

private const val TAG = ""
