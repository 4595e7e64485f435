/*
 * Carries the HTTP status code of a failed download request.
 */
package com.quatano.android.download

class DownloadHttpException(val code: Int, message: String) : Exception(message)
