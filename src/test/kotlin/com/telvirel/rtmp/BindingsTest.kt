/*
 * Inflates the listed generated view bindings once under Robolectric to catch layouts that fail to
 * inflate. Each binding covers an activity, dialog or list item layout, and the test checks that
 * every one produced a root view.
 */
package com.telvirel.rtmp

import android.view.LayoutInflater
import androidx.appcompat.view.ContextThemeWrapper
import com.telvirel.rtmp.databinding.*
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingsTest {

    @Test
    fun everyBindingInflatesWithItsViews() {
        // Wraps the application in an AppCompat theme so layout attributes that refer to AppCompat
        // theme values resolve during inflation.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat)
        val inflater = LayoutInflater.from(context)
        listOf(
            ActivityAudienceBinding.inflate(inflater), ActivityImagesBinding.inflate(inflater),
            ActivityLiveRoomBinding.inflate(inflater), ActivityLiveRoomRelativeBackupBinding.inflate(inflater),
            ActivityLiveRoomSimpleBinding.inflate(inflater), ActivityLoginBinding.inflate(inflater),
            ActivityMainBinding.inflate(inflater), DialogEndLiveBinding.inflate(inflater),
            DialogRegisterBinding.inflate(inflater), DialogShareBinding.inflate(inflater),
            DialogShareSimpleBinding.inflate(inflater), ItemCommentBinding.inflate(inflater),
            ItemImageBinding.inflate(inflater)
        ).forEach { assertNotNull(it.root) }
    }
}
