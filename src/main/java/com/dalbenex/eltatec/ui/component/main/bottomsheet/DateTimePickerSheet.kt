/*
 * Lets the user pick a date and a time of day in a modal bottom sheet, and returns them as a
 * LocalDateTime once the slide-to-unlock control is completed. DateTimePickerSheet holds all
 * selection state (year, month, day, hour, minute), the four dropdown flags and the slide
 * direction. CalendarGrid only draws the month it is given and reports taps and swipes back
 * through callbacks; DayCell draws one square of that grid. Every path that changes the month
 * (arrows, year and month menus, swipes) ends in resetDay, and day taps end in clampTime. When
 * allowPast is false, these pull the selection forward to the present, while the menus and grid
 * disable earlier entries. On confirm the sheet hides first, then onDismiss and onConfirm run in
 * that order.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.FcText
import com.dalbenex.eltatec.utils.SlideToUnlockButton
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import kotlinx.coroutines.launch

/**
 * 日期时间选择底部弹窗组件。
 *
 * @param onDismiss 消失回调
 * @param onConfirm 确认回调，返回选定的 LocalDateTime
 * @param title 可选标题，未传时显示默认标题
 * @param allowPast 是否允许选择过去的日期（默认不允许）
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateTimePickerSheet(
	onDismiss: () -> Unit,
	onConfirm: (LocalDateTime) -> Unit,
	title: String? = null,
	allowPast: Boolean = false
) {
	// Context
	val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
	// Needed because sheetState.hide() suspends and the unlock callback is not a coroutine.
	val scope = rememberCoroutineScope()

	// State
	val now = LocalDateTime.now()
	// The selection starts at the current date and minute. remember keeps these five values across
	// recompositions, while now above is read again on each recomposition and is what the past
	// checks compare against.
	var year by remember { mutableIntStateOf(now.year) }
	var month by remember { mutableIntStateOf(now.monthValue) }
	var day by remember { mutableIntStateOf(now.dayOfMonth) }
	var hour by remember { mutableIntStateOf(now.hour) }
	var minute by remember { mutableIntStateOf(now.minute) }
	// These are kept as MutableState objects rather than delegates, so lambdas write .value. Each
	// flag drives one FcDropdownMenu and the LaunchedEffect keyed on it.
	val hourMenuExpanded = remember { mutableStateOf(false) }
	val minuteMenuExpanded = remember { mutableStateOf(false) }
	val yearMenuExpanded = remember { mutableStateOf(false) }
	val monthMenuExpanded = remember { mutableStateOf(false) }
	// 记录切换方向：true 为切到下一月，false 为切到上一月
	val showCalendar = remember { mutableStateOf(true) }

	// Keeps today's selected time from lying before the current moment when past is not allowed.
	fun clampTime() {
		// Example: now is 14:30 and today is selected with 13:45. Hour 13 < 14, so the time
		// becomes 14:30. With 14:10 the hours match and minute 10 < 30, so it also becomes 14:30.
		// Any other day is left untouched.
		if (!allowPast && year == now.year && month == now.monthValue && day == now.dayOfMonth &&
			(hour < now.hour || (hour == now.hour && minute < now.minute))
		) {
			hour = now.hour; minute = now.minute
		}
	}

	// Selects day 1 of the shown month. When past is not allowed, an elapsed month moves to the
	// current month, and the current month selects today.
	fun resetDay() {
		// YearMonth comparison ignores the day, so only a month wholly before the current one
		// counts as elapsed. A back arrow from the current month lands here and is pulled back to
		// the current month.
		if (!allowPast && YearMonth.of(year, month).isBefore(YearMonth.from(now))) {
			year = now.year; month = now.monthValue
		}
		// Example: past not allowed and today is the 18th of the shown month, so day becomes 18.
		// Any later month, or any month when allowPast is true, gets day 1. Either value exists in
		// the month, so the later LocalDateTime.of cannot fail on the day.
		day = if (!allowPast && year == now.year && month == now.monthValue) now.dayOfMonth else 1
		clampTime()
	}

	// Content
	ModalBottomSheet(
		onDismissRequest = onDismiss,
		sheetState = sheetState,
		containerColor = MaterialTheme.colorScheme.surface,
	) {
		Column(
			modifier = Modifier
				.fillMaxWidth()
				.padding(horizontal = FcSpacing.loose, vertical = FcSpacing.loose),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start
		) {
			// 标题
			FcText(
				text = title ?: stringResource(R.string.home_create_select_time_hint),
				style = FcTextStyle.LARGE.textStyle(),
				fontWeight = FcFontWeight.bold,
				modifier = Modifier.padding(bottom = FcSpacing.tight)
			)

			// 年月选择器
			Row(
				modifier = Modifier
					.fillMaxWidth()
					.padding(bottom = FcSpacing.tight),
				horizontalArrangement = Arrangement.SpaceBetween,
				verticalAlignment = Alignment.CenterVertically
			) {
				// Going back from January wraps to December of the previous year. Day resets via
				// resetDay so the selected date exists in the new month. The direction flag is written in
				// the same handler, so the next transitionSpec already sees it and slides the grid
				// in from the left.
				IconButton(onClick = {
					if (month == 1) {
						// Both writes finish before resetDay reads them, so resetDay checks the
						// new year and month as a pair.
						month = 12;
						year--
					} else {
						month--
					}
					resetDay()
					showCalendar.value = false
				}) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "上一月") }
				Row(
					modifier = Modifier,
					horizontalArrangement = Arrangement.Center,
					verticalAlignment = Alignment.CenterVertically
				) {
					// 年份下拉
					Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
						FcText(
							text = "${year}年",
							modifier = Modifier
								.clickable { yearMenuExpanded.value = true }
								.padding(horizontal = FcSpacing.gridSeam, vertical = FcSpacing.gridSeam),
							fontWeight = FcFontWeight.bold,
							style = FcTextStyle.NORMAL.textStyle()
						)
						val yearListState = rememberLazyListState()
						// With past disallowed the list starts at the current year, so earlier
						// years cannot be picked. Either way it runs 200 years past the current
						// one.
						val startYear = if (allowPast) 1970 else now.year
						val years = (startYear..now.year + 200).toList()
						// 展开时滚动到当前年份
						LaunchedEffect(yearMenuExpanded.value) {
							if (yearMenuExpanded.value) {
								// Index of the selected year in years. It is clamped to the first
								// item if the year lies before startYear.
								yearListState.scrollToItem((year - startYear).coerceAtLeast(0))
							}
						}
						FcDropdownMenu(
							expanded = yearMenuExpanded.value,
							onDismissRequest = { yearMenuExpanded.value = false },
							modifier = Modifier,
						) {
							LazyColumn(
								state = yearListState,
								modifier = Modifier.heightIn(max = 240.dp)
							) {
								// Picking a year resets month to 1 and the day via resetDay, so the
								// selection is always a real date.
								items(years) { y ->
									DropdownMenuItem(
										text = { Text("${y}年") },
										onClick = {
											year = y; month = 1; resetDay()
											yearMenuExpanded.value = false
										}
									)
								}
							}
						}
					}
					// 月份下拉
					Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
						FcText(
							text = "${month}月",
							modifier = Modifier
								.clickable { monthMenuExpanded.value = true }
								.padding(horizontal = FcSpacing.gridSeam, vertical = FcSpacing.gridSeam),
							fontWeight = FcFontWeight.bold,
							style = FcTextStyle.NORMAL.textStyle()
						)
						val monthListState = rememberLazyListState()
						val months = (1..12).toList()
						// 展开时滚动到当前月份
						LaunchedEffect(monthMenuExpanded.value) {
							if (monthMenuExpanded.value) {
								// The months list is 1..12, so month m sits at index m - 1.
								monthListState.scrollToItem(month - 1)
							}
						}
						FcDropdownMenu(
							expanded = monthMenuExpanded.value,
							onDismissRequest = { monthMenuExpanded.value = false },
							modifier = Modifier,
						) {
							LazyColumn(
								state = monthListState,
								modifier = Modifier.heightIn(max = 240.dp)
							) {
								// All twelve months are offered even when past is disallowed. An
								// elapsed pick is moved to the current month by resetDay.
								items(months) { m ->
									DropdownMenuItem(
										text = { Text("${m}月") },
										onClick = {
											month = m; resetDay()
											monthMenuExpanded.value = false
										}
									)
								}
							}
						}
					}
				}
				// Going forward from December wraps to January of the next year. As with the back
				// arrow, day resets via resetDay and the direction flag makes the grid slide in from the
				// right.
				IconButton(onClick = {
					if (month == 12) {
						// Mirrors the back arrow: December plus one becomes January of year + 1
						// before resetDay sees the pair.
						month = 1;
						year++
					} else {
						month++
					}
					resetDay()
					showCalendar.value = true
				}) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "下一月") }
			}

			// 星期表头
			Row(
				modifier = Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.SpaceEvenly,
				verticalAlignment = Alignment.Top
			) {
				listOf("日", "一", "二", "三", "四", "五", "六").forEach { label ->
					FcText(
						text = label,
						color = MaterialTheme.colorScheme.onSurfaceVariant,
						textAlign = TextAlign.Center,
						style = FcTextStyle.SMALL.textStyle(),
						modifier = Modifier.weight(1f)
					)
				}
			}

			Spacer(modifier = Modifier.height(8.dp))

			// 日历网格（按切换方向滑动）
			AnimatedContent(
				targetState = Pair(year, month),
				transitionSpec = {
					if (showCalendar.value) {
						(slideInHorizontally { it / 3 } + fadeIn()) togetherWith
								(slideOutHorizontally { -it / 3 } + fadeOut())
					} else {
						(slideInHorizontally { -it / 3 } + fadeIn()) togetherWith
								(slideOutHorizontally { it / 3 } + fadeOut())
					} using SizeTransform(clip = false)
				},
				label = "calendar_slide"
			) { (y, m) ->
				CalendarGrid(
					year = y,
					month = m,
					selectedDay = day,
					currentDateTime = now,
					allowPast = allowPast,
					onDaySelected = { selectedDay ->
						day = selectedDay
						clampTime()
					},
					onSwipeLeft = {
						if (month == 12) {
							// A leftward swipe advances the month exactly as the forward arrow
							// does, including the direction flag, so the grid slides in from the
							// right.
							month = 1; year++
						} else month++
						resetDay()
						showCalendar.value = true
					},
					onSwipeRight = {
						if (month == 1) {
							// A rightward swipe goes back one month like the back arrow. With past
							// disallowed, resetDay may pull it straight back to the current month.
							month = 12; year--
						} else month--
						resetDay()
						showCalendar.value = false
					}
				)
			}

			Spacer(modifier = Modifier.height(FcSpacing.loose))

			// 时间选择行
			Row(
				modifier = Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.SpaceBetween,
				verticalAlignment = Alignment.CenterVertically
			) {
				FcText(
					text = "时间:",
					style = FcTextStyle.NORMAL.textStyle(),
					fontWeight = FcFontWeight.medium
				)

				Row(verticalAlignment = Alignment.CenterVertically) {
					Box(contentAlignment = Alignment.TopStart) {
						OutlinedButton(
							onClick = { hourMenuExpanded.value = true },
							modifier = Modifier.width(80.dp)
						) {
							// padStart gives two digits, e.g. hour 7 shows as "07".
							Text("${hour.toString().padStart(2, '0')}时")
							Spacer(modifier = Modifier.width(4.dp))
							Icon(
								imageVector = Icons.Default.KeyboardArrowDown,
								contentDescription = "展开选择时",
								modifier = Modifier.size(16.dp)
							)
						}
						val hourListState = rememberLazyListState()
						// 展开时滚动到当前小时
						LaunchedEffect(hourMenuExpanded.value) {
							if (hourMenuExpanded.value) {
								// Items are 0..23, so each hour is its own list index.
								hourListState.scrollToItem(hour)
							}
						}
						// 选中今天时，已过去的小时不可选
						val isToday = !allowPast && year == now.year &&
								month == now.monthValue && day == now.dayOfMonth
						FcDropdownMenu(
							expanded = hourMenuExpanded.value,
							onDismissRequest = { hourMenuExpanded.value = false },
							modifier = Modifier,
						) {
							LazyColumn(
								state = hourListState,
								modifier = Modifier.heightIn(max = 240.dp)
							) {
								items((0..23).toList()) { h ->
									val isSelected = h == hour
									// An hour is disabled only when the selected date is today and
									// past is disallowed. For example, at 14:xx the items 00 to 13
									// are greyed out and cannot be clicked.
									DropdownMenuItem(
										text = {
											Text(
												text = "${h.toString().padStart(2, '0')}时",
												style = if (isSelected) MaterialTheme.typography.labelMedium.copy(
													fontWeight = FontWeight.Bold
												) else MaterialTheme.typography.labelMedium
											)
										},
										onClick = {
											hour = h; hourMenuExpanded.value = false
										},
										enabled = !(isToday && h < now.hour),
										modifier = Modifier.background(
											color = if (isSelected) MaterialTheme.colorScheme.primaryContainer
												.copy(alpha = 0.5f) else Color.Unspecified
										)
									)
								}
							}
						}
					}
					Spacer(modifier = Modifier.width(4.dp))
					FcText(
						text = ":",
						style = FcTextStyle.NORMAL.textStyle()
					)
					Spacer(modifier = Modifier.width(4.dp))
					Box(contentAlignment = Alignment.TopStart) {
						OutlinedButton(
							onClick = { minuteMenuExpanded.value = true },
							modifier = Modifier.width(80.dp)
						) {
							Text("${minute.toString().padStart(2, '0')}分")
							Spacer(modifier = Modifier.width(4.dp))
							Icon(
								imageVector = Icons.Default.KeyboardArrowDown,
								contentDescription = "展开选择分",
								modifier = Modifier.size(16.dp)
							)
						}
						val minuteListState = rememberLazyListState()
						// 展开时滚动到当前分钟
						LaunchedEffect(minuteMenuExpanded.value) {
							if (minuteMenuExpanded.value) {
								// Items are 0..59, so each minute is its own list index.
								minuteListState.scrollToItem(minute)
							}
						}
						// 选中当前小时时，已过去的分钟不可选
						val isCurrentHour = !allowPast && year == now.year &&
								month == now.monthValue && day == now.dayOfMonth && hour == now.hour
						FcDropdownMenu(
							expanded = minuteMenuExpanded.value,
							onDismissRequest = { minuteMenuExpanded.value = false },
							modifier = Modifier,
							content = {
								LazyColumn(
									state = minuteListState,
									modifier = Modifier.heightIn(max = 240.dp)
								) {
									items((0..59).toList()) { m ->
										val isSelected = m == minute
										// A minute before the current one is disabled only when
										// today and the current hour are both selected. Example:
										// at 14:30 with hour 14 chosen, minutes 00 to 29 are
										// greyed out. With hour 15 chosen, all 60 are enabled.
										DropdownMenuItem(
											text = {
												Text(
													text = "${m.toString().padStart(2, '0')}分",
													style = if (isSelected) MaterialTheme.typography.labelMedium.copy(
														fontWeight = FontWeight.Bold
													) else MaterialTheme.typography.labelMedium
												)
											},
											onClick = {
												minute = m; minuteMenuExpanded.value = false
											},
											enabled = !(isCurrentHour && m < now.minute),
											modifier = Modifier.background(
												color = if (isSelected) MaterialTheme.colorScheme.primaryContainer
													.copy(alpha = 0.5f) else Color.Unspecified
											)
										)
									}
								}
							}
						)
					}
				}
			}

			Spacer(modifier = Modifier.height(FcSpacing.loose))

			// 滑动解锁按钮
			SlideToUnlockButton(
				onUnlock = {
					scope.launch {
						// hide() suspends until the sheet has animated away, so both callbacks run
						// afterwards. The state values in the next lines are read at that point,
						// not when the slide finished.
						sheetState.hide()
						onDismiss()
						// Built from the five state values. LocalDateTime.of would throw on a day
						// outside the month, which resetDay and the grid's day range keep from
						// happening.
						onConfirm(LocalDateTime.of(year, month, day, hour, minute))
					}
				}
			)
		}
	}
}

/**
 * 日历网格组件：处理月份切换的布局计算。
 */
@Composable
fun CalendarGrid(
	year: Int,
	month: Int,
	selectedDay: Int,
	currentDateTime: LocalDateTime,
	allowPast: Boolean = false,
	onDaySelected: (Int) -> Unit,
	onSwipeLeft: () -> Unit,
	onSwipeRight: () -> Unit,
) {
	// Every layout number below comes from this YearMonth, so leap Februaries and 30- or 31-day
	// months need no special handling.
	val yearMonth = YearMonth.of(year, month)
	val firstDay = yearMonth.atDay(1)
	val lastDay = yearMonth.lengthOfMonth()
	// DayOfWeek.value runs from 1 (Monday) to 7 (Sunday). The % 7 maps Sunday to 0, giving a
	// Sunday-first week, and the result equals the number of leading cells taken by the previous
	// month.
	val firstDayOfWeek = firstDay.dayOfWeek.value % 7
	// minusMonths rolls January back to December of the prior year, so the leading cells of a
	// January grid show December's last days.
	val prevMonthDays = yearMonth.minusMonths(1).lengthOfMonth()
	val today = currentDateTime.toLocalDate()

	// 水平滑拽状态
	val dragOffset = remember { mutableStateOf(0f) }

	Column(
		modifier = Modifier
			.fillMaxWidth()
			.pointerInput(Unit) {
				// Keyed on Unit, so the detector is set up once for this grid. Drag amounts are
				// summed in pixels and judged only when the finger lifts.
				detectHorizontalDragGestures(
					onDragEnd = {
						when {
							// The threshold is 100 px either way. A negative sum means the finger
							// moved left, which maps to the next month; smaller drags just reset.
							dragOffset.value < -100f -> onSwipeLeft()
							dragOffset.value > 100f -> onSwipeRight()
						}
						dragOffset.value = 0f
					},
					onDragCancel = { dragOffset.value = 0f },
					onHorizontalDrag = { _, dragAmount ->
						dragOffset.value += dragAmount
					}
				)
			},
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start
	) {
		// These counters change as the loops below compose cells in order. The grid always has 6 ×
		// 7 = 42 cells, enough for 6 leading cells plus 31 days (37).
		var dayCounter = 1
		var nextMonthDay = 1
		(0 until 6).forEach { row ->
			Row(
				modifier = Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.SpaceEvenly,
				verticalAlignment = Alignment.Top
			) {
				(0 until 7).forEach { col ->
					val cellIndex = row * 7 + col
					// firstDayOfWeek is at most 6, so only cells in the first row can fall before
					// the month.
					val isBeforeMonth = cellIndex < firstDayOfWeek
					// Checked before dayCounter is increased, so the cell after the last day is
					// the first trailing cell.
					val isAfterMonth = dayCounter > lastDay

					when {
						isBeforeMonth -> {
							// Counts back from the previous month's last day. Example: a month
							// starting on Wednesday (3) after a 31-day month gives cells 0, 1 and
							// 2 the values 29, 30 and 31.
							val d = prevMonthDays - (firstDayOfWeek - cellIndex - 1)
							DayCell(day = d, selected = false, enabled = false, past = true, onClick = {})
						}

						isAfterMonth -> {
							DayCell(
								day = nextMonthDay,
								selected = false,
								enabled = false,
								past = false,
								onClick = {}
							)
							// Trailing cells number upward from 1. Example: a 30-day month
							// starting on Sunday fills 30 cells, leaving 12 cells showing 1 to 12.
							nextMonthDay++
						}

						else -> {
							val currentDay = dayCounter
							// Only dates strictly before today count as past, so today itself
							// stays selectable. With allowPast true no day is past.
							val isPast = if (allowPast) false
							else LocalDate.of(year, month, dayCounter).isBefore(today)
							DayCell(
								day = dayCounter,
								selected = dayCounter == selectedDay,
								enabled = true,
								past = isPast,
								onClick = { if (!isPast) onDaySelected(currentDay) }
							)
							// Advanced only for in-month cells, so it stays in step with the real
							// day numbers.
							dayCounter++
						}
					}
				}
			}
			Spacer(modifier = Modifier.height(4.dp))
		}
	}
}

/** 单个日期单元格 */
@Composable
fun RowScope.DayCell(
	day: Int,
	selected: Boolean,
	enabled: Boolean,
	past: Boolean,
	onClick: () -> Unit,
) {
	// weight(1f) needs RowScope, which is why this is a RowScope extension. Seven weighted cells
	// share the row width, and aspectRatio(1f) makes each one square.
	Box(
		modifier = Modifier
			.weight(1f)
			.aspectRatio(1f)
			.padding(FcSpacing.gridSeam)
			.then(
				if (selected) Modifier.background(
					MaterialTheme.colorScheme.primary,
					CircleShape
				) else Modifier
			)
			.clickable(
				interactionSource = remember { MutableInteractionSource() },
				indication = null,
				enabled = enabled && !past,
				onClick = { onClick() }
			),
		contentAlignment = Alignment.Center
	) {
		FcText(
			text = day.toString(),
			textAlign = TextAlign.Center,
			style = FcTextStyle.SMALL.textStyle(),
			color = when {
				// Order matters: a selected cell always uses onPrimary. Otherwise cells from the
				// neighbouring months (disabled) fade to 0.4 alpha before the past check can apply
				// its fainter 0.3.
				selected -> MaterialTheme.colorScheme.onPrimary
				!enabled -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
				past -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
				else -> MaterialTheme.colorScheme.onSurface
			}
		)
	}
}
