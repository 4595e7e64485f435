/*
 * Draws a single-line, themed text input whose text is owned by the caller: the current value
 * comes in and each edit goes out through onValueChange. A grey placeholder sits in the same box
 * as the field until the value has text. Password mode masks the characters and picks the
 * keyboard.
 */
package com.quatano.android.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.sp
import com.quatano.android.data.auth.AuthUserInfo
import com.quatano.android.ui.theme.DT

/**
 * An explicit keyboardType wins over isPassword, but isPassword alone decides masking, so
 * isPassword = true with KeyboardType.NumberPassword gives a numeric keyboard with masked digits.
 */
@Composable
private fun FormField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    isPassword: Boolean = false,
    keyboardType: KeyboardType? = null,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, then the fixed chain. Clipping before background keeps
    // the colour inside the rounded corners, and padding after background insets the text without
    // shrinking the coloured area.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(DT.HEIGHT_INPUT)
            .clip(RoundedCornerShape(DT.RADIUS_SM))
            .background(DT.BG_OVERLAY)
            .padding(horizontal = DT.SPACE_BASE),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Placeholder shown underneath the field while it is empty
        if (value.isEmpty()) {
            // The CenterStart alignment places this text at the same start point as the field, and
            // the first keystroke removes it.
            Text(
                text = placeholder,
                color = DT.TEXT_DISABLED,
                fontSize = DT.FONT_BODY.sp,
            )
        }
        // Typed text appears only if the caller stores the new value from onValueChange and passes
        // it back in.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = DT.TEXT_PRIMARY,
                fontSize = DT.FONT_BODY.sp,
            ),
            cursorBrush = SolidColor(DT.ACCENT),
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType ?: if (isPassword) KeyboardType.Password else KeyboardType.Text,
            ),
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        )
    }
}
