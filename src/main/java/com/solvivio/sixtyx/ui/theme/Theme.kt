/*
 * Builds the app's Material 3 theme from two fixed color schemes, a typography scale and a shape
 * set, and applies it through SixtyXTheme. SixtyXTheme picks a scheme with usesDarkSystemBarIcons.
 * It paints that scheme's background into the activity's status bar, navigation bar and window
 * background, and sets the bar icon appearance to match. Content is hidden, with the background
 * drawn in its place, until both bar appearances have kept the requested value for a settle window
 * of frame time. A pre-draw listener starts a Choreographer frame callback that measures this
 * window and finally flips a remembered flag, which the Box's draw block reads to switch to
 * drawing the content.
 */
package com.solvivio.sixtyx.ui.theme

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.Choreographer
import android.view.ViewTreeObserver
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.Typeface
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * Compared against Choreographer frame times, which are in nanoseconds, so 120_000_000 is 120 ms,
 * about seven frames at 60 Hz.
 */
private const val SYSTEM_BAR_SETTLE_DURATION_NANOS = 120_000_000L  // 120 ms

/**
 * Dark scheme, used whenever usesDarkSystemBarIcons returns false; its background also becomes the
 * bar and window color.
 */
private val MidnightMintColorScheme = darkColorScheme(
    primary = Mint,
    onPrimary = MidnightMint,
    primaryContainer = AmberWell,
    onPrimaryContainer = Mint,
    inversePrimary = Mint,
    secondary = Mint,
    onSecondary = MidnightMint,
    secondaryContainer = DeepMint,
    onSecondaryContainer = PaperMint,
    tertiary = RecordCoral,
    onTertiary = MidnightMint,
    tertiaryContainer = DeepMint,
    onTertiaryContainer = PaperMint,
    background = MidnightMint,
    onBackground = PaperMint,
    surface = DeepMint,
    onSurface = PaperMint,
    surfaceVariant = DeepMint,
    onSurfaceVariant = MistBlue,
    surfaceTint = Mint,
    inverseSurface = PaperMint,
    inverseOnSurface = MidnightMint,
    error = RecordCoral,
    onError = MidnightMint,
    errorContainer = DeepMint,
    onErrorContainer = PaperMint,
    outline = Mint,
    outlineVariant = SteelBlue,
    scrim = MidnightMint,
    surfaceContainer = DeepMint,
    surfaceContainerHigh = DeepMint,
    surfaceContainerHighest = SteelBlue,
    surfaceContainerLow = MidnightMint,
    surfaceContainerLowest = MidnightMint,
)

/**
 * Light scheme, used when usesDarkSystemBarIcons returns true. Its tertiary and error containers
 * are RecordCoral at 22% alpha, so they blend with whatever is drawn beneath them.
 */
private val DaylightMintColorScheme = lightColorScheme(
    primary = AmberInk,
    onPrimary = PaperMint,
    primaryContainer = Mint,
    onPrimaryContainer = MidnightMint,
    inversePrimary = Mint,
    secondary = AmberInk,
    onSecondary = PaperMint,
    secondaryContainer = PaleMintSurface,
    onSecondaryContainer = MidnightMint,
    tertiary = DaylightCoral,
    onTertiary = PaperMint,
    tertiaryContainer = RecordCoral.copy(alpha = 0.22f),
    onTertiaryContainer = MidnightMint,
    background = PaperMint,
    onBackground = MidnightMint,
    surface = PaleMintSurface,
    onSurface = MidnightMint,
    surfaceVariant = PaleMintSurface,
    onSurfaceVariant = DeepMint,
    surfaceTint = DeepMint,
    inverseSurface = MidnightMint,
    inverseOnSurface = PaperMint,
    error = DaylightCoral,
    onError = PaperMint,
    errorContainer = RecordCoral.copy(alpha = 0.22f),
    onErrorContainer = MidnightMint,
    outline = DeepMint,
    outlineVariant = MistBlue,
    scrim = MidnightMint,
    surfaceContainer = PaleMintSurface,
    surfaceContainerHigh = PaleMintSurface,
    surfaceContainerHighest = PaleMintSurface,
    surfaceContainerLow = PaperMint,
    surfaceContainerLowest = PaperMint,
)

/**
 * Wraps the platform typeface found by the name "sans-serif-condensed" in NORMAL style; the Bold
 * weights below are requested on this single typeface through TextStyle.
 */
val StudioDisplayFamily = FontFamily(
    Typeface(
        android.graphics.Typeface.create(
            "sans-serif-condensed",
            android.graphics.Typeface.NORMAL
        )
    )
)

/**
 * The display, headline and titleLarge styles use the condensed family, titleMedium through
 * labelLarge use the platform sans-serif, and the two smallest labels use monospace; only the two
 * largest display sizes have negative letter spacing.
 */
private val StudioTypography = Typography(
    displayLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 64.sp,
        lineHeight = 66.sp,
        letterSpacing = (-2).sp,
        fontFamily = StudioDisplayFamily,
    ),
    displayMedium = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 48.sp,
        lineHeight = 50.sp,
        letterSpacing = (-1).sp,
        fontFamily = StudioDisplayFamily,
    ),
    displaySmall = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 40.sp,
        lineHeight = 44.sp,
        fontFamily = StudioDisplayFamily,
    ),
    headlineLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 36.sp,
        lineHeight = 40.sp,
        fontFamily = StudioDisplayFamily,
    ),
    headlineMedium = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 32.sp,
        lineHeight = 36.sp,
        fontFamily = StudioDisplayFamily,
    ),
    headlineSmall = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 28.sp,
        lineHeight = 32.sp,
        fontFamily = StudioDisplayFamily,
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 24.sp,
        lineHeight = 28.sp,
        fontFamily = StudioDisplayFamily,
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
        lineHeight = 22.sp,
        fontFamily = FontFamily.SansSerif,
    ),
    titleSmall = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        fontFamily = FontFamily.SansSerif,
    ),
    bodyLarge = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        fontFamily = FontFamily.SansSerif,
    ),
    bodyMedium = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 21.sp,
        fontFamily = FontFamily.SansSerif,
    ),
    bodySmall = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 18.sp,
        fontFamily = FontFamily.SansSerif,
    ),
    labelLarge = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        fontFamily = FontFamily.SansSerif,
    ),
    labelMedium = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize = 11.sp,
        lineHeight = 16.sp,
        letterSpacing = 0.5.sp,
        fontFamily = FontFamily.Monospace,
    ),
    labelSmall = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 10.sp,
        lineHeight = 14.sp,
        letterSpacing = 0.4.sp,
        fontFamily = FontFamily.Monospace,
    ),
)

/**
 * Corner radii grow from 4 dp at extraSmall to 20 dp at extraLarge.
 */
private val StudioShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(10.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(20.dp),
)

/**
 * Composition-local invoked from `drawWithContent` in [SixtyXTheme] each time the content
 * is drawn after the system bars have settled.
 */
val LocalSystemBarsContentDrawObserver = staticCompositionLocalOf<(() -> Unit)?> { null }

/**
 * With the defaults the dark scheme is used and content is gated at once; passing
 * startingWindowExited = false keeps content hidden until a later call passes true.
 */
@Composable
fun SixtyXTheme(
    themeMode: ThemeMode = ThemeMode.DARK,
    systemInDarkTheme: Boolean = isSystemInDarkTheme(),
    startingWindowExited: Boolean = true,
    content: @Composable () -> Unit,
) {
    // True means the light scheme together with dark bar icons; for example, SYSTEM mode with the
    // system in dark theme gives false and so MidnightMintColorScheme.
    val lightTheme = usesDarkSystemBarIcons(themeMode, systemInDarkTheme)
    val colorScheme = if (lightTheme) DaylightMintColorScheme else MidnightMintColorScheme
    val view = LocalView.current
    val contentDrawObserver = LocalSystemBarsContentDrawObserver.current
    // Packed ARGB Int for the window APIs; also an effect key, so switching schemes re-applies the
    // colors and restarts the settle measurement.
    val systemBarColor = colorScheme.background.toArgb()
    // Null when the view's context is not itself an Activity, for example a wrapper; content is
    // then shown without gating.
    val activity = view.context as? Activity

    // Content is held back until the system bar appearance has stayed resolved for
    // SYSTEM_BAR_SETTLE_DURATION_NANOS. In edit mode or without an activity it is shown at once.
    val gateContent = !view.isInEditMode && activity != null
    // Keyed on the same values as the effect, so any key change creates a fresh false flag and
    // hides content again until the new effect reports the bars settled.
    var systemBarsReady by remember(view, systemBarColor, lightTheme, startingWindowExited) {
        mutableStateOf(!gateContent)
    }
    if (gateContent) {
        DisposableEffect(view, systemBarColor, lightTheme, startingWindowExited) {
            // Non-null here because gateContent is true only when activity is non-null.
            val window = requireNotNull(activity).window
            window.statusBarColor = systemBarColor
            window.navigationBarColor = systemBarColor
            // Paint the window background with the same resolved color.
            window.setBackgroundDrawable(ColorDrawable(systemBarColor))
            // Setting the light appearances to true requests dark icons, which suits the light
            // scheme's pale background.
            val controller = WindowCompat.getInsetsController(window, view)
            controller.isAppearanceLightStatusBars = lightTheme
            controller.isAppearanceLightNavigationBars = lightTheme

            // No listener or callback is registered, so systemBarsReady stays false until
            // startingWindowExited changes and the effect runs again.
            if (!startingWindowExited) {
                // Content stays hidden until the starting window has exited.
                onDispose {}
            } else {
                // The locals below are shared by the listener and the frame callback; a settle
                // start of 0L means no measurement has begun, and settlePosted keeps only one
                // callback chain pending at a time.
                val choreographer = Choreographer.getInstance()
                var settleStartFrameTimeNanos = 0L
                var settlePosted = false
                var disposed = false
                // lateinit because the frame callback needs to remove a listener that is created
                // after it.
                lateinit var preDrawListener: ViewTreeObserver.OnPreDrawListener

                val settleFrameCallback = object : Choreographer.FrameCallback {
                    override fun doFrame(frameTimeNanos: Long) {
                        // Stops a callback already in flight from touching state once the effect
                        // has been disposed.
                        if (disposed) return
                        val settled =
                            controller.isAppearanceLightStatusBars == lightTheme &&
                                controller.isAppearanceLightNavigationBars == lightTheme
                        // The appearance drifted, so clearing settlePosted and requesting a draw
                        // lets the pre-draw listener start a new measurement.
                        if (!settled) {
                            // Appearance changed: restart the settle window on the next draw.
                            settleStartFrameTimeNanos = 0L
                            settlePosted = false
                            view.postInvalidateOnAnimation()
                        } else {
                            // Example: the first settled frame at 1,000 ms sets the start; a frame
                            // at 1,100 ms gives 100 ms, which is too short, so the callback
                            // reposts itself; a frame at 1,133 ms gives 133 ms and ends the wait.
                            if (settleStartFrameTimeNanos == 0L) {
                                settleStartFrameTimeNanos = frameTimeNanos
                            }
                            if (frameTimeNanos - settleStartFrameTimeNanos >= SYSTEM_BAR_SETTLE_DURATION_NANOS) {
                                // Removing the listener stops further re-posting; the isAlive
                                // check is needed because a dead ViewTreeObserver throws
                                // IllegalStateException.
                                if (view.viewTreeObserver.isAlive) {
                                    view.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
                                }
                                // The flag is read inside drawWithContent, so this write triggers
                                // a redraw that shows the content.
                                systemBarsReady = true
                            } else {
                                choreographer.postFrameCallback(this)
                            }
                        }
                    }
                }

                // On each pre-draw pass, start the settle measurement once both bar appearances
                // match the values set above; otherwise request another draw.
                preDrawListener = ViewTreeObserver.OnPreDrawListener {
                    val matches =
                        controller.isAppearanceLightStatusBars == lightTheme &&
                            controller.isAppearanceLightNavigationBars == lightTheme
                    // While a chain is already pending, a matching pass does nothing, so frame
                    // callbacks never pile up.
                    if (matches && !settlePosted) {
                        settlePosted = true
                        choreographer.postFrameCallback(settleFrameCallback)
                    } else if (!matches) {
                        view.postInvalidateOnAnimation()
                    }
                    // Returning true lets every draw proceed; the Box itself decides whether to
                    // paint only the background.
                    true
                }
                view.viewTreeObserver.addOnPreDrawListener(preDrawListener)
                // Request a draw so at least one pre-draw pass happens.
                view.postInvalidateOnAnimation()

                // Cancels any pending frame callback and detaches the listener, so a stale effect
                // cannot set the flag after its keys change.
                onDispose {
                    disposed = true
                    choreographer.removeFrameCallback(settleFrameCallback)
                    if (view.viewTreeObserver.isAlive) {
                        view.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
                    }
                }
            }
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = StudioTypography,
        shapes = StudioShapes
    ) {
        Box(
            // Until the system bars are ready, paint the background instead of the content.
            modifier = Modifier
                .fillMaxSize()
                .drawWithContent {
                    // Reading the flag in the draw phase means the switch only redraws, without
                    // recomposing; once ready, the observer is invoked on every draw, not just the
                    // first.
                    if (systemBarsReady) {
                        contentDrawObserver?.invoke()
                        drawContent()
                    } else {
                        // The held-back frame takes the scheme's background, as the bars and
                        // window do.
                        drawRect(colorScheme.background)
                    }
                }
        ) {
            // Uses the same background as the bars, window and held-back frame, so nothing changes
            // color when the content appears.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = colorScheme.background,
            ) {
                GrungeBackground {
                    content()
                }
            }
        }
    }
}

/**
 * Returns true for the light scheme with dark icons; SYSTEM follows the inverse of the system dark
 * flag, while DARK and LIGHT ignore it.
 */
fun usesDarkSystemBarIcons(
    themeMode: ThemeMode,
    systemInDarkTheme: Boolean,
) = when (themeMode) {
    ThemeMode.SYSTEM -> !systemInDarkTheme
    ThemeMode.DARK -> false
    ThemeMode.LIGHT -> true
}
