package com.qualevio.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Accent colours are plain values, because accentFor picks them outside composition. They keep
 * enough contrast on both the light and the dark background.
 */
val blue = Color(0xFF2563EB)
val teal = Color(0xFF0D9488)
val amber = Color(0xFFF59E0B)
val violet = Color(0xFF8B5CF6)
val rose = Color(0xFFE11D48)
val Red = Color(0xFFB33141)
@get:JvmName("Teal")
val Teal = teal
val White = Color.White

/**
 * Text, card and outline colours are read from the scheme SwiftTheme applies, so they change with
 * light and dark mode. Each colour has one value; the other spellings below read the same one (their
 * JVM getter names differ from the lower-case ones only by the JvmName).
 */
val textInk: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurface
val textMuted: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurfaceVariant
val surface: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.surface
val border: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.outlineVariant
val Background: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.background
@get:JvmName("TextInk")
val TextInk: Color @Composable @ReadOnlyComposable get() = textInk
val ink: Color @Composable @ReadOnlyComposable get() = textInk
@get:JvmName("TextMuted")
val TextMuted: Color @Composable @ReadOnlyComposable get() = textMuted
@get:JvmName("Surface")
val Surface: Color @Composable @ReadOnlyComposable get() = surface
@get:JvmName("Border")
val Border: Color @Composable @ReadOnlyComposable get() = border

object Colors {
    val dangerContainer = Red
    val onDangerContainer = White
}

private val LightColors = lightColorScheme(
    primary = blue,
    onPrimary = White,
    secondaryContainer = Color(0xFFEFF6FF),
    onSecondaryContainer = Color(0xFF1D4ED8),
    background = Color(0xFFF5F7FB),
    onBackground = Color(0xFF172033),
    surface = White,
    onSurface = Color(0xFF172033),
    onSurfaceVariant = Color(0xFF64748B),
    outlineVariant = Color(0xFFE2E8F0),
    error = Red,
)

// The dark background stays below luminance 0.2 and the surface below 0.5, the thresholds the
// screens read to tell dark mode.
private val DarkColors = darkColorScheme(
    primary = Color(0xFF93B4FF),
    onPrimary = Color(0xFF0B1B3F),
    secondaryContainer = Color(0xFF27304A),
    onSecondaryContainer = Color(0xFFD6E2FF),
    background = Color(0xFF12141C),
    onBackground = Color(0xFFE8ECF4),
    surface = Color(0xFF1C1F2B),
    onSurface = Color(0xFFE8ECF4),
    onSurfaceVariant = Color(0xFFB7BED2),
    outlineVariant = Color(0xFF2E3446),
)

@Composable
fun SwiftTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}

@Composable
fun Panel(modifier: Modifier = Modifier, padding: Dp = 18.dp, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier
            .fillMaxWidth()
            .background(surface, VisualDesign.cardShape)
            .border(1.dp, border, VisualDesign.cardShape)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

@Composable
fun Heading(title: String, caption: String = "") {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = textInk, fontSize = 18.sp, lineHeight = 25.sp, fontWeight = FontWeight.Bold)
        if (caption.isNotBlank()) {
            Text(caption, color = textMuted, fontSize = 12.sp, lineHeight = 19.sp)
        }
    }
}

/**
 * A full-width button. outline and secondary pick the quieter forms; icon and symbol both name a
 * glyph drawn before the text.
 */
@Composable
fun Primary(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    secondary: Boolean = false,
    outline: Boolean = false,
    icon: String? = null,
    symbol: String? = null,
    testTag: String? = null
) {
    val modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp)
        .let { if (testTag != null) it.testTag(testTag) else it }
    val content: @Composable RowScope.() -> Unit = {
        (icon ?: symbol)?.let {
            Glyph(it, Modifier.size(18.dp), LocalContentColor.current)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
    when {
        outline -> OutlinedButton(onClick, modifier, enabled, shape = VisualDesign.controlShape, content = content)
        secondary -> FilledTonalButton(onClick, modifier, enabled, shape = VisualDesign.controlShape, content = content)
        else -> Button(onClick, modifier, enabled, shape = VisualDesign.controlShape, content = content)
    }
}

/**
 * Takes the colour of what it sits on, so it reads as white on a coloured banner and as ink in a
 * panel or the top bar.
 */
@Composable
fun SmallButton(text: String, onClick: () -> Unit, enabled: Boolean = true, icon: ImageVector? = null, iconKey: String? = null) {
    val tint = LocalContentColor.current
    OutlinedButton(
        onClick,
        Modifier.heightIn(min = 36.dp),
        enabled,
        shape = VisualDesign.controlShape,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = tint),
        border = BorderStroke(1.dp, tint.copy(alpha = .2f)),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(16.dp))
        if (iconKey != null) Glyph(iconKey, Modifier.size(16.dp), LocalContentColor.current)
        if (icon != null || iconKey != null) Spacer(Modifier.width(6.dp))
        Text(text, fontSize = 13.sp, maxLines = 1)
    }
}

// A glyph name given as icon is the same as iconKey.
@Composable
fun SmallButton(text: String, onClick: () -> Unit, enabled: Boolean = true, icon: String) {
    SmallButton(text, onClick, enabled, iconKey = icon)
}

@Composable
fun IconAction(icon: String, contentDescription: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    IconButton(onClick, modifier.semanticsLabel(contentDescription), enabled) {
        Glyph(icon, Modifier.size(22.dp), LocalContentColor.current)
    }
}

/**
 * Text with a glyph before it, or after it when trailing. The glyph is 1.2 times the font size.
 */
@Composable
fun GlyphLabel(
    text: String,
    kind: String,
    fontSize: TextUnit,
    color: Color = LocalContentColor.current,
    fontWeight: FontWeight? = null,
    trailing: Boolean = false,
    modifier: Modifier = Modifier
) {
    val size = with(LocalDensity.current) { fontSize.toDp() } * 1.2f
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        if (!trailing) Glyph(kind, Modifier.size(size), color)
        Text(text, color = color, fontSize = fontSize, fontWeight = fontWeight)
        if (trailing) Glyph(kind, Modifier.size(size), color)
    }
}

@Composable
fun GlyphLabel(text: String, kind: String, fontSize: TextUnit, color: Color, modifier: Modifier, trailing: Boolean = false) {
    GlyphLabel(text, kind, fontSize, color, null, trailing, modifier)
}

@Composable
fun DividerLine(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier, 1.dp, border)
}

@Composable
fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    multiline: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    enabled: Boolean = true
) {
    OutlinedTextField(
        value,
        onValueChange,
        Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboardType),
        singleLine = !multiline,
        minLines = if (multiline) 3 else 1,
        shape = VisualDesign.controlShape
    )
}

@Composable
fun PromptTextField(value: String, label: String, tag: String, minLines: Int, singleLine: Boolean, onValueChange: (String) -> Unit, enabled: Boolean = true) {
    OutlinedTextField(
        value,
        onValueChange,
        Modifier.fillMaxWidth().testTag(tag),
        enabled = enabled,
        label = { Text(label) },
        singleLine = singleLine,
        minLines = minLines,
        shape = VisualDesign.controlShape
    )
}

@Composable
fun CheckRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = textInk, fontSize = 14.sp)
        Checkbox(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.semanticsLabel(label))
    }
}

/**
 * Options are key to label pairs; the field shows the label of value. A blank label shows no
 * caption above the field, and screen readers then get contentDescription.
 */
@Composable
fun SelectField(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String = label
) {
    var open by remember { mutableStateOf(false) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (label.isNotBlank()) Text(label, color = textMuted, fontSize = 12.sp)
        Box {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clip(VisualDesign.controlShape)
                    .border(1.dp, border, VisualDesign.controlShape)
                    .clickable(role = Role.DropdownList) { open = true }
                    .semanticsLabel(contentDescription)
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(options.firstOrNull { it.first == value }?.second.orEmpty(), Modifier.weight(1f), color = textInk, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Glyph("learn_down", Modifier.size(16.dp), textMuted)
            }
            DropdownMenu(open, { open = false }) {
                options.forEach { (key, text) ->
                    DropdownMenuItem(text = { Text(text) }, onClick = { open = false; onSelect(key) })
                }
            }
        }
    }
}

/**
 * A 48dp chevron button; it points up while expanded. The label is read by screen readers.
 */
@Composable
fun FoldToggle(expanded: Boolean, label: String, onToggle: () -> Unit) {
    IconButton(onToggle, Modifier.semanticsLabel(label)) {
        Glyph("learn_down", Modifier.size(18.dp).graphicsLayer { rotationZ = if (expanded) 180f else 0f }, MaterialTheme.colorScheme.primary)
    }
}

/**
 * Folded, the text shows at most maxLines lines; the toggle appears only when more is hidden.
 * The folded state is kept per key.
 */
@Composable
fun FoldText(text: String, maxLines: Int, key: Any, fontSize: TextUnit, style: FoldStyle) {
    var expanded by remember(key) { mutableStateOf(false) }
    var clipped by remember(key, text) { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().testTag("fold-${style.name.lowercase()}"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        Text(
            text,
            Modifier.weight(1f),
            color = textInk,
            fontSize = fontSize,
            lineHeight = fontSize * 1.7f,
            maxLines = if (expanded) Int.MAX_VALUE else maxLines,
            overflow = TextOverflow.Clip,
            onTextLayout = { if (!expanded) clipped = it.hasVisualOverflow }
        )
        if (clipped || expanded) {
            FoldToggle(expanded, if (expanded) "收起释义" else "展开全部释义") { expanded = !expanded }
        }
    }
}

// The study-mode tabs are the capsule tabs.
@Composable
fun Tabs(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) = CapsuleSegmentedTabs(labels, selected, onSelect)

// A section title inside a panel.
@Composable
fun SectionTitle(title: String) {
    Text(title, color = textInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

fun Modifier.semanticsLabel(label: String): Modifier = semantics { contentDescription = label }

private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.of("Asia/Shanghai"))

/**
 * Server timestamps are ISO instants and are shown in Beijing time, e.g.
 * "2024-05-01T04:30:00Z" reads "2024-05-01 12:30". Anything else is shown as it came.
 */
fun date(value: String): String = runCatching { dateFormat.format(Instant.parse(value)) }.getOrDefault(value)
