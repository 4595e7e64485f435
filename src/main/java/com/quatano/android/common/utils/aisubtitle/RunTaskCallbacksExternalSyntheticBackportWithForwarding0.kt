/*
 * Declares an empty class with no members or behavior.
 */
package com.quatano.android.common.utils.aisubtitle

class RunTaskCallbacksExternalSyntheticBackportWithForwarding0
