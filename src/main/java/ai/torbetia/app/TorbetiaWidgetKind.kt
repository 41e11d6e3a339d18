package ai.torbetia.app

/**
 * The widget kinds: the key of each card in the snapshot, its provider class and its default title.
 */
enum class TorbetiaWidgetKind(val key: String, val provider: Class<out TorbetiaWidget>, val label: Int) {
    TODAY("today", TodayTorbetiaWidget::class.java, R.string.widget_today),
    INBOX("inbox", InboxTorbetiaWidget::class.java, R.string.widget_inbox),
    MEETINGS("meetings", MeetingsTorbetiaWidget::class.java, R.string.widget_meetings),
    QUICK("quick", QuickTorbetiaWidget::class.java, R.string.widget_quick),
}

/**
 * The in-app paths a widget tap may open.
 */
val widgetPaths = setOf("/Inbox", "/Today", "/Meetings", "/Calendar")
