/*
 * Builds a swipe-to-choose control: a white circle centred in a square area, dragged towards one
 * of two side buttons or, when swiping is enabled, a bottom button. FloatButton tracks the drag in
 * pixels and reports it to CallResponseComponent normalized against half the measured container
 * width. The parent turns those values into each action button's alpha and size. On release
 * FloatButton picks an Answer from the same offsets, passes it to onSelect, and animates the
 * circle off towards that side or springs it back to centre, where a gray pulse then starts behind
 * it.
 */
package ui.callresponse

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.TargetBasedAnimation
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import ru.sunsim.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// Picks the answer for a normalized drag offset; the bottom answer only counts when enabled.
private fun answerFromOffset(x: Float, y: Float, bottomEnabled: Boolean): Answer =
    when {
        // Order sets priority: with bottom enabled, x = 0.5 and y = 0.4 give BottomAnswer, not
        // RightAnswer; anything within ±0.3 on x and not past 0.3 downward gives None.
        bottomEnabled && y > 0.3f -> Answer.BottomAnswer
        x > 0.3f -> Answer.RightAnswer
        x < -0.3f -> Answer.LeftAnswer
        else -> Answer.None
    }

// Maps a normalized drag offset to the alpha of the matching action button.
private fun clampOffset(offset: Float): Float {
    // Drags towards the opposite side leave the button at its resting alpha of 0.3.
    if (offset < 0f) {
        return 0.3f
    }
    // Alpha rises four times as fast as the drag until it is full: 0.1 gives 0.4, and 0.25 up to
    // 0.5 gives 1. From 0.5 it falls linearly, so 0.8 gives 0.7.
    return if (offset < 0.5) min(1f, max(0.3f, offset * 4)) else 1.5f - offset
}

// Scales a pixel offset relative to half of the container size.
private fun normalizeOffset(size: Int, offset: Float): Float {
    // Before the first layout the width is 0, so offsets count as 0 instead of dividing by zero.
    if (size == 0) {
        return 0f
    }
    // With a 1000 px container, a 300 px drag becomes 0.6, so the 0.3 answer thresholds sit 150 px
    // from centre.
    return offset / (size / 2f)
}

@Composable
fun CallResponseComponent(
    swipeEnabled: Boolean,
    @DrawableRes acceptIcon: Int = R.drawable.ic_call_white_large,
    @DrawableRes rejectIcon: Int = R.drawable.ic_end_call,
    @DrawableRes messageIcon: Int = R.drawable.ic_video_white_large,
    colorBackground: Color = Color(0xFF99CC00),
    colorGreen: Color = Color(0xFFFF4040),
    colorRed: Color = Color(0xFF99CC00),
    onSelect: (Answer) -> Unit
) {
    // Holds the container width in pixels from onSizeChanged; FloatButton uses it both to
    // normalize offsets and as its fling distance.
    var answerState by remember { mutableStateOf(0) }
    var offsetX by remember { mutableStateOf(0f) }
    var offsetY by remember { mutableStateOf(0f) }
    // The left button reacts to leftward drags (hence the negated x), the right button to
    // rightward ones and the bottom button to downward ones.
    val reached by remember { derivedStateOf { clampOffset(-offsetX) } }
    val reached2 by remember { derivedStateOf { clampOffset(offsetX) } }
    val reached3 by remember { derivedStateOf { clampOffset(offsetY) } }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { answerState = it.width },
        contentAlignment = Alignment.TopCenter
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each normalized unit of drag towards a button grows it by 20 dp: offsetX = -0.5
                // adds 10 dp to the 64 dp base. Drags the other way give a negative value, which
                // ActionButton clamps away.
                ActionButton(
                    drawableRes = acceptIcon,
                    colorTint = colorBackground,
                    modifier = Modifier.padding(start = 48.dp),
                    alpha = reached,
                    value = 20.dp * -offsetX
                )

                Spacer(Modifier.weight(1f))

                ActionButton(
                    drawableRes = rejectIcon,
                    colorTint = colorGreen,
                    modifier = Modifier.padding(end = 48.dp),
                    alpha = reached2,
                    value = 20.dp * offsetX
                )
            }

            // The bottom button exists only when swiping down can actually yield BottomAnswer,
            // matching the bottomEnabled check in answerFromOffset.
            if (swipeEnabled) {
                ActionButton(
                    drawableRes = messageIcon,
                    colorTint = colorRed,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 48.dp),
                    alpha = reached3,
                    value = 20.dp * offsetY
                )
            }

            // Declared last, so the draggable circle draws above the action buttons.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center),
                contentAlignment = Alignment.Center
            ) {
                FloatButton(
                    containerWidth = answerState,
                    backgroundEnabled = swipeEnabled,
                    onDrag = { x, y -> offsetX = x; offsetY = y },
                    onAnswer = onSelect
                )
            }
        }
    }
}

@Composable
private fun ActionButton(
    @DrawableRes drawableRes: Int,
    colorTint: Color,
    alpha: Float,
    modifier: Modifier = Modifier,
    value: Dp = 0.dp,
) {
    Box(
        modifier = modifier
            .clip(CircleShape)
            .size(64.dp + max(0.dp, value))
            .alpha(alpha)
            .background(colorTint),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(drawableRes),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            tint = Color.White
        )
    }
}

@Composable
private fun ActionIcon(
    backgroundColor: Color,
    size: Dp,
    modifier: Modifier = Modifier,
    alpha: Float = 1f,
) {
    Box(
        modifier = modifier
            .alpha(alpha)
            .size(size)
            .background(backgroundColor, CircleShape)
            .clip(CircleShape)
    )
}

@Composable
private fun FloatButton(
    containerWidth: Int,
    backgroundEnabled: Boolean,
    onDrag: (Float, Float) -> Unit,
    onAnswer: (Answer) -> Unit,
    iconSize: Dp = 56.dp
) {
    // True from drag start until drag end or cancel; each flip recomputes answerOnChanged and
    // restarts the animation effect below.
    var isUserPressed by remember { mutableStateOf(false) }
    var currentAnswer by remember { mutableStateOf(Answer.None) }
    // Keyed on isUserPressed, so it resets to false on every press and release and turns true only
    // when the release animation finishes. This keeps the pulse hidden during drags and during the
    // return.
    var shouldFill by remember(isUserPressed) { mutableStateOf(false) }

    // Pulse behind the button once it has returned to rest without an answer
    if (!isUserPressed && shouldFill && currentAnswer == Answer.None) {
        // The pulse has no offset modifier, so it stays centred; it is emitted before the white
        // circle, so it draws underneath it.
        val transition = rememberInfiniteTransition()
        // The diameter swings between 56 dp and 100.8 dp over 700 ms each way, while alpha moves
        // between 1 and 0.4 in step.
        val goodPulseScale by transition.animateFloat(
            initialValue = iconSize.value,
            targetValue = (iconSize * 1.8f).value,
            animationSpec = infiniteRepeatable(
                animation = tween(700, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            )
        )
        val portioned by transition.animateFloat(
            initialValue = 1f,
            targetValue = 0.4f,
            animationSpec = infiniteRepeatable(
                animation = tween(700, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            )
        )
        ActionIcon(
            backgroundColor = Color.Gray,
            size = goodPulseScale.dp,
            alpha = portioned
        )
    }

    // Pixel offsets of the circle from centre, written by drag deltas and by the release
    // animation.
    var dragOffsetX by remember { mutableStateOf(0f) }
    var dragOffsetY by remember { mutableStateOf(0f) }

    // Both offsets keep accumulating, but only one axis is shown. With bottom enabled, x = 30 and
    // y = 50 moves the circle 50 px down, while x = -60 and y = 50 moves it 60 px left. Without
    // bottom it only moves sideways.
    val inlineClose = Modifier
        .offset {
            // Move along one axis only: down when the bottom answer wins, sideways otherwise
            if (backgroundEnabled && dragOffsetY >= 0f && abs(dragOffsetX) <= abs(dragOffsetY)) {
                IntOffset(0, dragOffsetY.toInt())
            } else {
                IntOffset(dragOffsetX.toInt(), 0)
            }
        }
        .pointerInput(Unit) {
            // Keyed on Unit so the detector survives recompositions; consuming each change keeps
            // other pointer handlers from acting on it.
            detectDragGestures(
                onDragStart = { isUserPressed = true },
                onDragEnd = { isUserPressed = false },
                onDragCancel = { isUserPressed = false }
            ) { change, dragAmount ->
                change.consume()
                dragOffsetX += dragAmount.x
                dragOffsetY += dragAmount.y
            }
        }

    ActionIcon(
        backgroundColor = Color.White,
        size = iconSize,
        modifier = inlineClose
    )

    // On release, report the answer and build the animation towards its target
    val answerOnChanged = remember(isUserPressed) {
        if (isUserPressed) {
            null
        } else {
            // Runs during composition on every release, and on first composition too, since
            // isUserPressed starts false. At that point the offsets are zero, so None is reported.
            val answer = answerFromOffset(
                normalizeOffset(containerWidth, dragOffsetX),
                normalizeOffset(containerWidth, dragOffsetY),
                backgroundEnabled
            )
            onAnswer(answer)
            currentAnswer = answer

            when (currentAnswer) {
                // Fling targets use the container width in pixels and keep the other coordinate:
                // with a width of 1000, releasing at x = 400 (0.8) animates x from 400 to 1000
                // over 400 ms.
                Answer.LeftAnswer -> TargetBasedAnimation(
                    tween(400),
                    Offset.VectorConverter,
                    Offset(dragOffsetX, dragOffsetY),
                    Offset(-containerWidth.toFloat(), dragOffsetY)
                )
                Answer.BottomAnswer -> TargetBasedAnimation(
                    tween(400),
                    Offset.VectorConverter,
                    Offset(dragOffsetX, dragOffsetY),
                    Offset(dragOffsetX, containerWidth.toFloat())
                )
                Answer.RightAnswer -> TargetBasedAnimation(
                    tween(400),
                    Offset.VectorConverter,
                    Offset(dragOffsetX, dragOffsetY),
                    Offset(containerWidth.toFloat(), dragOffsetY)
                )
                // Short drags spring back to centre with damping 0.5, so the circle overshoots
                // before settling.
                Answer.None -> TargetBasedAnimation(
                    spring(dampingRatio = 0.5f),
                    Offset.VectorConverter,
                    Offset(dragOffsetX, dragOffsetY),
                    Offset.Zero
                )
            }
        }
    }

    var playTime by remember { mutableStateOf(0L) }

    // The key flips on press and release, so a new press cancels a running fling or return, and
    // the drag continues from wherever the animation left the offsets.
    LaunchedEffect(!isUserPressed) {
        // While pressed, answerOnChanged is null and the effect ends at once.
        val animation = answerOnChanged ?: return@LaunchedEffect
        // Play time is measured from the first frame after launch.
        val startTime = withFrameNanos { it }
        while (true) {
            // Each pass waits for the next frame and writes the animated position into the drag
            // offsets, which also feeds onDrag so the action buttons follow the animation.
            playTime = withFrameNanos { it } - startTime
            val value = animation.getValueFromNanos(playTime)
            dragOffsetX = value.x
            dragOffsetY = value.y
            // Only a finished animation sets shouldFill; the pulse additionally requires
            // currentAnswer to be None.
            if (animation.isFinishedFromNanos(playTime)) {
                shouldFill = true
                return@LaunchedEffect
            }
        }
    }

    // Restarts on every offset change and reports normalized values so the parent can update
    // button alpha and size.
    LaunchedEffect(dragOffsetX, dragOffsetY) {
        onDrag(
            normalizeOffset(containerWidth, dragOffsetX),
            normalizeOffset(containerWidth, dragOffsetY)
        )
    }
}
