package com.torvevia.speedcam.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeedCameraRepositoryTest {
    @Test
    fun bundledCamerasArePublished() {
        val repo = SpeedCameraRepository.getInstance(ApplicationProvider.getApplicationContext<Context>())
        assertTrue(repo.cameras.value.isNotEmpty())
    }
}
