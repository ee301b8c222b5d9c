package com.torvevia.speedcam.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposable effect result that does nothing on dispose.
 */
internal class GaugeBoardDisposeResult : DisposableEffectResult {
  /**
   * There is nothing to release, so dispose stays empty.
   */
  override fun dispose() {
  }
}
