package ai.torbetia.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/**
 * The AppWidgetProvider behind the four widgets: each placed widget of its kind is rendered from the
 * stored snapshot when the launcher asks for an update and when the widget is resized.
 */
open class TorbetiaWidget(private val kind: TorbetiaWidgetKind) : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, widgetIds: IntArray) {
        for (id in widgetIds) TorbetiaWidgetSnapshot.render(context, manager, kind, id)
    }

    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, widgetId: Int, options: Bundle) {
        TorbetiaWidgetSnapshot.render(context, manager, kind, widgetId)
    }
}
