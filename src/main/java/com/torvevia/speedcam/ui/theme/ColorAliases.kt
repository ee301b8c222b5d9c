package com.torvevia.speedcam.ui.theme

// Lower-case spellings of the colours in Color.kt (a file of their own: both JVM getters are getAlertRed()).
val alertRed = AlertRed
val safeGreen = SafeGreen
val warningAmber = WarningAmber
