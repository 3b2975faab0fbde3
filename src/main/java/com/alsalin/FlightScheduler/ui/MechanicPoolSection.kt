/*
 * Renders a card for managing a crew list: a header with a member-count badge, a name input with
 * an add button, a hint line, and a list with one editable row per Mechanic. No list state lives
 * here. The caller owns both the new-name text and the list, and every add, edit, star toggle,
 * lookup or removal is passed back up through a callback. The screen therefore changes only when
 * the caller supplies new values. MechanicPoolSection picks light or dark colors once and passes
 * the dark flag down to each MechanicItemCard, which reports each change as a modified copy of its
 * Mechanic.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alsalin.FlightScheduler.model.Mechanic

/**
 * Light-theme palette. In dark mode each use site swaps these for a MaterialTheme color-scheme
 * role instead.
 */
private val PoolBlue = Color(0xFF0052CC)
private val PoolBg = Color(0xFFF4F5F7)
private val TextDark = Color(0xFF172B4D)
private val TextGrey = Color(0xFF5E6C84)



/**
 * Stateless section: it reads newMechanicName and mechanicsList and only forwards user actions.
 * onAddMechanic takes no argument, so the caller must read the name from the same state it feeds
 * into newMechanicName.
 */
@Composable
fun MechanicPoolSection(
    newMechanicName: String,
    onNewMechanicNameChange: (String) -> Unit,
    mechanicsList: List<Mechanic>,
    onAddMechanic: () -> Unit,
    onRemoveMechanic: (Mechanic) -> Unit,
    onUpdateMechanic: (Mechanic) -> Unit,
    onAutoMatch: (Mechanic) -> Unit
) {
    // Follows the system dark setting rather than the app theme. If the app forces a light
    // MaterialTheme while the system is dark, the dark branches here still pick scheme roles.
    val isDark = isSystemInDarkTheme()
    
    val cardBg = if (isDark) MaterialTheme.colorScheme.surface else Color.White
    // Tile behind the header icon: the accent color at 10% alpha, so the icon tinted with
    // labelTextColor sits on a faint wash of the same hue.
    val bgColor = if (isDark) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f) else PoolBlue.copy(alpha = 0.1f)
    // This accent is reused for the header icon, the input's focused border and the add button's
    // fill, which keeps all three the same hue in either mode.
    val labelTextColor = if (isDark) MaterialTheme.colorScheme.primary else PoolBlue
    
    val titleTextColor = if (isDark) MaterialTheme.colorScheme.onSurface else TextDark
    val badgeBg = if (isDark) MaterialTheme.colorScheme.surfaceVariant else PoolBg
    val badgeText = if (isDark) MaterialTheme.colorScheme.onSurfaceVariant else TextGrey
    // The list area uses the badge background at half alpha, so white or surface-colored rows
    // stand out against it.
    val listBg = if (isDark) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f) else PoolBg.copy(alpha = 0.5f)
    Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = cardBg),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Header
            Row(
                    modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                        modifier = Modifier.size(32.dp),
                        color = bgColor,
                        shape = RoundedCornerShape(8.dp)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                                Icons.Default.Person,
                                null,
                                modifier = Modifier.size(20.dp),
                                tint = labelTextColor
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                Text(
                        "组员管理",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = titleTextColor
                )
                Spacer(Modifier.weight(1f))
                Surface(color = badgeBg, shape = RoundedCornerShape(12.dp)) {
                    // Counts every entry in mechanicsList, including starred special members. For
                    // example, 5 mechanics with 2 starred still shows 5.
                    Text(
                            "${mechanicsList.size}人",
                            color  = badgeText,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }

            // Input Area
            Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
            ) {
                // Controlled field: it displays only newMechanicName. Typing calls
                // onNewMechanicNameChange, and the text does not change unless the caller writes
                // the new value back.
                OutlinedTextField(
                        value = newMechanicName,
                        onValueChange = onNewMechanicNameChange,
                        placeholder = { Text("姓名", fontSize = 12.sp) },
                        modifier = Modifier
                                .weight(1f)
                                .height(50.dp),
                        shape = RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp), // Left side only
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = labelTextColor,
                                unfocusedBorderColor = if (isDark) MaterialTheme.colorScheme.outline else Color(0xFFDFE1E6)
                        ),
                        textStyle = LocalTextStyle.current.copy(fontSize = 14.sp)
                )
                // The button has no check on the name, so tapping it with an empty field still
                // calls onAddMechanic. Any rule against blank names must live in the caller. Its
                // right-only corners and 50dp height match the text field's left-only corners, so
                // the two read as one bar.
                Button(
                        onClick = onAddMechanic,
                        modifier = Modifier.height(50.dp).width(64.dp),
                        shape = RoundedCornerShape(topEnd = 8.dp, bottomEnd = 8.dp), // Right side only
                        colors = ButtonDefaults.buttonColors(containerColor = labelTextColor),
                        contentPadding = PaddingValues(0.dp)
                ) {
                    Icon(
                            Icons.Default.Add,
                            null,
                            modifier = Modifier.size(24.dp),
                            tint =  Color.White
                    )
                }
            }

            // The hint names the three row actions built in MechanicItemCard: editing the name,
            // starring a special member, and the MRO ID search button. This file only toggles the
            // special flag and forwards the search tap.
            Spacer(Modifier.height(8.dp))

            // Hint text
            Text(
                    text = "提示: 点击姓名可修改，点击 ⭐ 标记为特殊人员(不参与自动排班且不计工时)，在MRO已登录状态下点击🔍可以搜索MRO ID",
                    fontSize = 10.sp,
                    color = TextGrey,
                    lineHeight = 14.sp
            )

            Spacer(Modifier.height(8.dp))

            // List Area
            Box(modifier = Modifier.fillMaxWidth().background(listBg, RoundedCornerShape(12.dp))) {
                // An empty list shows a placeholder in place of the LazyColumn, so the box never
                // collapses to zero height.
                if (mechanicsList.isEmpty()) {
                    Text(
                            "暂无组员",
                            color  = badgeText,
                            modifier = Modifier.padding(32.dp).align(Alignment.Center)
                    )
                } else {
                    // Height is capped so the list scrolls internally when it gets long
                    LazyColumn(
                            modifier = Modifier.heightIn(max = 400.dp),
                            contentPadding = PaddingValues(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keying by id keeps each row's focus and cursor attached to the same
                        // mechanic when entries are removed or reordered. Compose requires these
                        // keys to be unique, so two mechanics sharing an id fail at runtime.
                        items(items = mechanicsList, key = { it.id }) { mechanic ->
                            MechanicItemCard(
                                    mechanic = mechanic,
                                    onRemove = onRemoveMechanic,
                                    onUpdate = onUpdateMechanic,
                                    onAutoMatch = onAutoMatch,
                                    isDark = isDark
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One row holds an initial avatar, a star toggle, the name field, the MRO ID field with a search
 * button, and a delete button. It holds no copy of the data. Each change builds mechanic.copy with
 * one property altered and passes it to onUpdate, so a field shows new text only after the caller
 * returns the updated Mechanic.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MechanicItemCard(
    mechanic: Mechanic,
    onRemove: (Mechanic) -> Unit,
    onUpdate: (Mechanic) -> Unit,
    onAutoMatch: (Mechanic) -> Unit,
    isDark: Boolean
) {
    // The avatar shows the first character of the name, or "?" when the name is empty. For
    // example, "Li Wei" gives "L", and clearing the name field turns the avatar into "?".
    val initial = mechanic.name.firstOrNull()?.toString() ?: "?"

    // Besides the avatar fill, this color drives both cursors, the MRO ID focused border and the
    // search icon tint.
    val avatarBg = if (isDark) MaterialTheme.colorScheme.primary else PoolBlue
    val textColor = if (isDark) MaterialTheme.colorScheme.onSurface else TextDark
    val surfaceColor = if (isDark) MaterialTheme.colorScheme.surface else Color.White // 卡片背景在列表中
    // One interaction source is shared by the BasicTextField, its DecorationBox and its
    // ContainerBox, so focus on the field switches the drawn border to its focused color and
    // thickness. remember keeps the same instance across recompositions; a fresh one each time
    // would drop the focus state.
    val inputContainer = remember { MutableInteractionSource() }
    Row(
            modifier = Modifier
                    .fillMaxWidth()
                    .background(surfaceColor, RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
    ) {
        // 1. Avatar
        Surface(
                modifier = Modifier.size(34.dp),
                shape = CircleShape,
                color = avatarBg
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(initial, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.width(4.dp))

        // 2. 特殊人员标星
        IconButton(
                onClick = { onUpdate(mechanic.copy(isSpecial = !mechanic.isSpecial)) },
                modifier = Modifier.size(28.dp)
        ) {
            Icon(
                    imageVector = Icons.Default.Star,
                    contentDescription = "标记特殊人员",
                    modifier = Modifier.size(20.dp),
                    tint = if (mechanic.isSpecial) Color(0xFFFFB300) else Color.Gray.copy(alpha = 0.3f)
            )
        }

        Spacer(Modifier.width(4.dp))

        // 3. 姓名
        BasicTextField(
                value = mechanic.name,
                onValueChange = { onUpdate(mechanic.copy(name = it)) },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(
                        color = textColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                ),
                cursorBrush = SolidColor(avatarBg),
                singleLine = true
        )

        Spacer(Modifier.width(8.dp))

        // The outlined look is assembled by hand from BasicTextField plus
        // OutlinedTextFieldDefaults pieces, so the field can sit at 40dp tall with tight padding.
        // The number keyboard only suggests digits and nothing filters input, so pasted text is
        // stored as typed.
        BasicTextField(
            value = mechanic.mroId,
            onValueChange = { onUpdate(mechanic.copy(mroId = it)) },
            modifier = Modifier
                .width(125.dp)
                .height(40.dp),
            textStyle = TextStyle(
                color = textColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            ),
            cursorBrush = SolidColor(avatarBg),
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done
            ),
            interactionSource = inputContainer,
            decorationBox = { innerTextField ->
                // 搜索按钮放在最右侧的 trailingIcon
                OutlinedTextFieldDefaults.DecorationBox(
                    value = mechanic.mroId,
                    innerTextField = innerTextField,
                    enabled = true,
                    singleLine = true,
                    visualTransformation = VisualTransformation.None,
                    interactionSource = inputContainer,
                    isError = false,
                    placeholder = {
                        Text(
                            text = "MRO ID",
                            color = Color(0xFF757575),
                            fontSize = 11.sp,
                            maxLines = 1
                        )
                    },
                    trailingIcon = {
                        // 点击搜索 MRO ID
                        IconButton(
                            onClick = { onAutoMatch(mechanic) },
                            modifier = Modifier.size(24.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Search,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = avatarBg
                            )
                        }
                    },
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    container = {
                        OutlinedTextFieldDefaults.ContainerBox(
                            enabled = true,
                            isError = false,
                            interactionSource = inputContainer,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                focusedBorderColor = avatarBg,
                                unfocusedBorderColor = if (isDark) MaterialTheme.colorScheme.outline else Color(
                                    0xFFDFE1E6
                                )
                            ),
                            shape = RoundedCornerShape(8.dp),
                            focusedBorderThickness = 1.5.dp,
                            unfocusedBorderThickness = 1.dp
                        )
                    }
                )
            }
        )

        Spacer(Modifier.width(4.dp))

        // 6. 删除按钮
        IconButton(onClick = { onRemove(mechanic) }, modifier = Modifier.size(32.dp)) {
            Icon(
                    Icons.Default.Close,
                    "删除",
                    modifier = Modifier.size(16.dp),
                    tint = TextGrey
            )
        }
    }
}
