/*
 * Stores a small JSON snapshot pushed from the app and redraws every placed home-screen widget
 * from it. write checks and atomically saves the snapshot in no-backup storage, or deletes it on
 * an empty string, then calls render for each widget id of each kind. render reads the file back
 * through read, so a missing, corrupt or wrong-version file simply yields placeholder content. It
 * picks the kind's card, treats it as current only while both expiry times lie ahead, and applies
 * colours, texts, sizes, backdrop and click intents to one RemoteViews.
 */
package ai.torbetia.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.util.AtomicFile
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.annotation.Keep
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

@Keep
object TorbetiaWidgetSnapshot {
    private const val FILE = "widget-snapshot.json"

    /**
     * Upper bound of 8192 UTF-8 bytes, checked in write before the JSON is parsed.
     */
    private const val MAX_BYTES = 8 * 1024

    /**
     * Accepts only #RRGGBB colours, so eight-digit alpha forms are refused before they reach
     * Color.parseColor.
     */
    private val HEX = Regex("^#[\\da-fA-F]{6}$")

    /**
     * AtomicFile writes through a temporary copy, so a reader sees the previous snapshot if a
     * write is interrupted; noBackupFilesDir keeps the file out of backups.
     */
    private fun file(context: Context) = AtomicFile(File(context.noBackupFilesDir, FILE))

    @Keep
    @JvmStatic
    fun pinnedKinds(context: Context): List<String> {
        val manager = AppWidgetManager.getInstance(context)
        // Returns the key of each kind whose provider has at least one widget id, in entries
        // order; an empty list means no widget is placed.
        return TorbetiaWidgetKind.entries
            .filter { manager.getAppWidgetIds(ComponentName(context, it.provider)).isNotEmpty() }
            .map { it.key }
    }

    /**
     * Synchronized so concurrent writes cannot interleave. The payload must be at most MAX_BYTES
     * and carry version 1, otherwise require throws IllegalArgumentException and nothing is
     * written; every placed widget is redrawn after a successful save or a delete.
     */
    @Keep
    @JvmStatic
    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun write(context: Context, json: String) {
        val target = file(context)
        if (json.isEmpty()) {
            target.delete()
        } else {
            val bytes = json.toByteArray(Charsets.UTF_8)
            require(bytes.size <= MAX_BYTES)
            // Malformed text throws JSONException here, before the file is touched.
            require(JSONObject(json).optInt("version") == 1)
            val stream = target.startWrite()
            try {
                stream.write(bytes)
                target.finishWrite(stream)
            } catch (error: Exception) {
                // failWrite discards the partial write so the earlier snapshot stays readable, and
                // the error is then rethrown to the caller.
                target.failWrite(stream)
                throw error
            }
        }
        // Redraw comes after the file is final, because render reads the snapshot from disk rather
        // than from json.
        val manager = AppWidgetManager.getInstance(context)
        for (kind in TorbetiaWidgetKind.entries) {
            val ids = manager.getAppWidgetIds(ComponentName(context, kind.provider))
            for (id in ids) render(context, manager, kind, id)
        }
    }

    /**
     * A missing file, unparsable content and any version other than 1 all collapse to null, which
     * render treats as no data.
     */
    private fun read(context: Context): JSONObject? = try {
        JSONObject(String(file(context).readFully(), Charsets.UTF_8)).takeIf { it.optInt("version") == 1 }
    } catch (_: Exception) {
        null
    }

    private fun destination(context: Context, raw: String): PendingIntent {
        val path = raw.takeIf { it in widgetPaths } ?: "/Inbox"
        val intent = Intent(
            Intent.ACTION_VIEW, Uri.parse("torbetia://app$path"), context, MainActivity::class.java,
        )
        // Intents that differ only in their deep-link URI still get separate PendingIntents,
        // because the data takes part in intent matching; FLAG_IMMUTABLE stops the receiver from
        // altering them.
        return PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun palette(appearance: JSONObject?, token: String): Int? {
        // Returns null when appearance is absent or the token's value does not match HEX, letting
        // each caller skip that styling.
        val value = appearance?.optString(token)?.takeIf(HEX::matches) ?: return null
        return Color.parseColor(value)
    }

    /**
     * Unknown keys fall back to the quick icon.
     */
    private fun icon(key: String) = when (key) {
        "meetings" -> R.drawable.torbetia_widget_meetings
        "calendar" -> R.drawable.torbetia_widget_calendar
        "add" -> R.drawable.torbetia_widget_add
        "inbox" -> R.drawable.torbetia_widget_inbox
        "today" -> R.drawable.torbetia_widget_today
        else -> R.drawable.torbetia_widget_quick
    }

    /**
     * Draws a faint per-kind pattern on a fixed 240x150 bitmap; base fills it first, and with no
     * tone only that fill, or a transparent bitmap, is returned.
     */
    private fun backdrop(kind: TorbetiaWidgetKind, tone: Int?, rtl: Boolean, base: Int?): Bitmap {
        val width = 240
        val height = 150
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        base?.let(canvas::drawColor)
        if (tone == null) return bitmap
        // Mirroring moves the pattern, drawn near the right edge, over to the left for RTL.
        if (rtl) {
            canvas.translate(width.toFloat(), 0f)
            canvas.scale(-1f, 1f)
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = tone
            // Alpha 28 of 255 leaves the tone at about 11% opacity.
            alpha = 28
            strokeWidth = 2f
        }
        when (kind) {
            // Bars step right by 9 per row: row 2 spans x 169 to 250 and y 129 to 135, with
            // anything past x 240 clipped.
            TorbetiaWidgetKind.TODAY -> repeat(3) { row ->
                val top = 103f + row * 13f
                canvas.drawRoundRect(
                    151f + row * 9f, top, 250f, top + 6f, 3f, 3f, paint,
                )
            }
            TorbetiaWidgetKind.MEETINGS -> {
                paint.style = Paint.Style.STROKE
                // Rings of radius 25, 39 and 53 are centred on the bottom edge, so only their
                // upper halves show.
                repeat(3) { canvas.drawCircle(229f, 150f, 25f + it * 14f, paint) }
            }
            TorbetiaWidgetKind.INBOX -> {
                paint.style = Paint.Style.STROKE
                // The rotation about 205,126 tilts all three outlines drawn after it.
                canvas.rotate(-12f, 205f, 126f)
                repeat(3) { row ->
                    val top = 94f + row * 11f
                    canvas.drawRoundRect(180f, top, 251f, top + 26f, 8f, 8f, paint)
                }
            }
            TorbetiaWidgetKind.QUICK -> repeat(4) {
                // Two-by-two grid: index 3 gives left 213 and top 127, each square 13 wide with a
                // gap of 5.
                val left = 195f + (it % 2) * 18f
                val top = 109f + (it / 2) * 18f
                canvas.drawRoundRect(
                    left, top, left + 13f, top + 13f, 3f, 3f, paint,
                )
            }
        }
        return bitmap
    }

    private fun tintTile(views: RemoteViews, id: Int, color: Int) {
        // On Android 12 and later the tint keeps the layout's background shape; earlier versions
        // replace the background with a flat colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setColorStateList(id, "setBackgroundTintList", ColorStateList.valueOf(color))
        } else {
            views.setInt(id, "setBackgroundColor", color)
        }
    }

    /**
     * Builds a complete RemoteViews for one widget and replaces the current one, so each view is
     * either set or hidden here on every call.
     */
    fun render(
        context: Context, manager: AppWidgetManager, kind: TorbetiaWidgetKind, widgetId: Int,
    ) {
        val options = manager.getAppWidgetOptions(widgetId)
        // Heights under 126 dp count as compact, and a missing option defaults to 100, which is
        // compact.
        val compact = options.getInt(
            AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100,
        ) < 126
        val snapshot = read(context)
        val card = snapshot?.optJSONObject("cards")?.optJSONObject(kind.key)
        val now = System.currentTimeMillis()
        // The card is current only if the snapshot's validUntil and the card's own validUntil are
        // both after now; now.compareTo returns -1 only when now is smaller. An expired card still
        // supplies its title below.
        val current = card.takeIf {
            (snapshot?.optLong("validUntil") ?: 0L) > now && it?.optLong("validUntil")?.let(now::compareTo) == -1
        }
        val appearance = snapshot?.optJSONObject("appearance")
        val views = RemoteViews(context.packageName, R.layout.torbetia_widget)
        // A snapshot language of fa forces RTL and any other present snapshot forces LTR; the
        // device direction is used only when there is no snapshot.
        val rtl = snapshot?.optString("language")?.let { it == "fa" }
            ?: (context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL)
        views.setInt(R.id.widget_root, "setLayoutDirection", if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR)
        val dynamic = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        // Root tinting needs setBackgroundTintList, so before Android 12 the surface goes to
        // widget_primary and the backdrop instead.
        palette(appearance, "surface")?.let { surface ->
            if (dynamic) views.setColorStateList(
                R.id.widget_root,
                "setBackgroundTintList",
                ColorStateList.valueOf(surface),
            )
        }
        // Text colour is applied only when surface also parses.
        val textColor = palette(appearance, "surface")?.let { palette(appearance, "text") }
        val accent = palette(appearance, "accent").let { base ->
            if (kind == TorbetiaWidgetKind.MEETINGS) {
                // Meetings takes the info colour for its accent when present, otherwise accent.
                palette(appearance, "info") ?: base
            } else {
                base
            }
        }
        val surface = palette(appearance, "surface")
        val soft = palette(appearance, "soft")
        // muted and warning are read only on Android 12 and later; earlier versions keep the
        // layout's colours.
        val muted = if (dynamic) palette(appearance, "muted") else null
        val warning = if (dynamic) palette(appearance, "warning") else null
        listOf(R.id.widget_title, R.id.widget_label).forEach {
            textColor?.let { color -> views.setTextColor(it, color) }
        }
        textColor?.let { views.setTextColor(R.id.widget_value, it) }
        views.setImageViewResource(R.id.widget_mark, icon(kind.key))
        accent?.let { views.setInt(R.id.widget_mark, "setColorFilter", it) }
        // A backdrop is drawn when there is a tone or, before Android 12, a surface to fill it
        // with; otherwise the layout's image stays.
        if (accent != null || (!dynamic && surface != null)) {
            views.setImageViewBitmap(
                R.id.widget_backdrop,
                backdrop(kind, accent, rtl, if (dynamic) null else surface),
            )
        }
        if (!dynamic) {
            surface?.let { views.setInt(R.id.widget_primary, "setBackgroundColor", it) }
        }
        muted?.let { views.setTextColor(R.id.widget_updated, it) }
        (if (current?.optBoolean("warning") == true) warning else muted)?.let {
            views.setTextColor(R.id.widget_detail, it)
        }
        // The title is taken from the card even when it has expired; the kind's label is used only
        // when no card exists.
        views.setTextViewText(
            R.id.widget_title, card?.optString("title") ?: context.getString(kind.label),
        )
        val value = current?.optString("value").orEmpty()
        // Only TODAY shows a secondary value, and when it does the detail text is cleared.
        val secondary = current?.optString("secondaryValue")
            ?.takeIf { kind == TorbetiaWidgetKind.TODAY }
        val detail = current?.optString("detail").orEmpty().takeIf { secondary.isNullOrEmpty() }.orEmpty()
        views.setViewVisibility(
            R.id.widget_secondary, if (secondary.isNullOrEmpty()) View.GONE else View.VISIBLE,
        )
        val valueSize = if (compact) 24f else 34f
        // Widgets narrower than 150 dp, with 112 assumed when unknown, shrink both labels to 10 sp
        // while a secondary column shows.
        if (!secondary.isNullOrEmpty() && options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 112) < 150) {
            views.setTextViewTextSize(R.id.widget_label, TypedValue.COMPLEX_UNIT_SP, 10f)
            views.setTextViewTextSize(R.id.widget_secondary_label, TypedValue.COMPLEX_UNIT_SP, 10f)
        }
        if (!secondary.isNullOrEmpty()) {
            views.setTextViewText(R.id.widget_secondary_value, secondary)
            views.setTextViewText(
                R.id.widget_secondary_label, current?.optString("secondaryLabel"),
            )
            views.setTextViewTextSize(
                R.id.widget_secondary_value, TypedValue.COMPLEX_UNIT_SP, valueSize,
            )
            (if (current?.optBoolean("warning") == true) warning else textColor)?.let {
                views.setTextColor(R.id.widget_secondary_value, it)
            }
            textColor?.let { views.setTextColor(R.id.widget_secondary_label, it) }
        }
        // Tiles are tinted only when a value shows and the kind is not MEETINGS; the secondary
        // tile gets the warning colour at alpha 34, or the surface before Android 12.
        if (value.isNotEmpty() && kind != TorbetiaWidgetKind.MEETINGS) {
            soft?.let { tintTile(views, R.id.widget_primary, it) }
            if (!secondary.isNullOrEmpty()) {
                (warning?.let { Color.argb(34, Color.red(it), Color.green(it), Color.blue(it)) } ?: surface.takeUnless { dynamic })
                    ?.let { tintTile(views, R.id.widget_secondary, it) }
            }
        }
        val updated = current?.optString("updated").orEmpty()
        // Each fallback applies only when the source before it is null, which happens when current
        // or snapshot is null.
        val refresh = current?.optString("label")
            ?: snapshot?.optString("refresh")
            ?: context.getString(R.string.widget_refresh)
        views.setTextViewText(R.id.widget_value, value)
        views.setViewVisibility(R.id.widget_value, if (value.isEmpty()) View.GONE else View.VISIBLE)
        views.setTextViewText(R.id.widget_label, refresh)
        views.setViewVisibility(R.id.widget_label, if (refresh.isEmpty()) View.GONE else View.VISIBLE)
        views.setTextViewText(R.id.widget_detail, detail)
        views.setViewVisibility(R.id.widget_detail, if (detail.isEmpty()) View.GONE else View.VISIBLE)
        views.setTextViewText(R.id.widget_updated, updated)
        // The updated line needs a non-compact height as well as text.
        views.setViewVisibility(R.id.widget_updated, if (!compact && updated.isNotEmpty()) View.VISIBLE else View.GONE)
        views.setTextViewTextSize(R.id.widget_value, TypedValue.COMPLEX_UNIT_SP, valueSize)
        views.setOnClickPendingIntent(
            R.id.widget_root, destination(context, current?.optString("path").orEmpty()),
        )
        // Only a current QUICK card offers actions; other kinds hide all three slots.
        val actions = current
            ?.takeIf { kind == TorbetiaWidgetKind.QUICK }
            ?.optJSONArray("actions")
        listOf(
            Triple(R.id.widget_action_one, R.id.widget_action_one_icon, R.id.widget_action_one_label),
            Triple(R.id.widget_action_two, R.id.widget_action_two_icon, R.id.widget_action_two_label),
            Triple(
                R.id.widget_action_three, R.id.widget_action_three_icon, R.id.widget_action_three_label,
            ),
        ).forEachIndexed { index, (id, iconId, labelId) ->
            val action = if ((compact && index > 1) || actions == null) {
                null
            } else {
                actions.optJSONObject(index)
            }
            // Compact widgets show at most the first two actions, and an index past the array's
            // end or a non-object entry hides its slot.
            views.setViewVisibility(id, if (action == null) View.GONE else View.VISIBLE)
            if (action != null) {
                views.setTextViewText(labelId, action.optString("label"))
                views.setImageViewResource(iconId, icon(action.optString("icon")))
                textColor?.let { views.setTextColor(labelId, it) }
                accent?.let { views.setInt(iconId, "setColorFilter", it) }
                (soft ?: surface.takeUnless { dynamic })?.let { tintTile(views, id, it) }
                // Action links also pass through destination, so unknown paths open /Inbox.
                views.setOnClickPendingIntent(id, destination(context, action.optString("path")))
            }
        }
        // updateAppWidget replaces the widget's views wholesale instead of merging them.
        manager.updateAppWidget(widgetId, views)
    }
}
