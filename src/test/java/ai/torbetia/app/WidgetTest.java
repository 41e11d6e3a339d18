/*
 * Places widgets through Robolectric's AppWidgetManager shadow, pushes snapshot JSON through
 * TorbetiaSession.setSystemWidgetSnapshot, and reads what each widget view renders. It checks
 * visible text, text colour and the link a click opens. A second test sends bad snapshots and
 * confirms that each is refused while the widgets keep showing the last accepted one.
 */
package ai.torbetia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.getcapacitor.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends Harness {
  private String text(View view, int id) {
    TextView text = view.findViewById(id);
    // Any visibility other than VISIBLE, invisible as well as gone, is reported as "(gone)", so a
    // hidden line reads the same whatever text it holds.
    return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "(gone)";
  }

  private String opens(View view) {
    view.performClick();
    // The click's effect is read back as the data URI of the next activity started, which is the
    // deep link the widget carries.
    return shadowOf(activity.getApplication()).getNextStartedActivity().getDataString();
  }

  @Test
  public void snapshotRendersEachPlacedWidget() throws Exception {
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
    int today = widgets.createWidget(TodayTorbetiaWidget.class, R.layout.torbetia_widget);
    int quick = widgets.createWidget(QuickTorbetiaWidget.class, R.layout.torbetia_widget);
    int meetings = widgets.createWidget(MeetingsTorbetiaWidget.class, R.layout.torbetia_widget);
    // Before any snapshot arrives, the Today widget already shows its default title.
    assertEquals("Today", text(widgets.getViewFor(today), R.id.widget_title));
    // The kinds come back as today, meetings, quick, which is not the order the widgets were
    // created in.
    assertEquals("[\"today\",\"meetings\",\"quick\"]", call("TorbetiaSession", "hasSystemWidgets", NONE).get("kinds").toString());

    // One hour ahead (3,600,000 ms), so every card and the snapshot itself are still in date when
    // rendered.
    long later = System.currentTimeMillis() + 3_600_000;
    JSObject cards = new JSObject()
      .put("meetings", new JSObject().put("validUntil", later).put("title", "Next call"))
      .put("today", new JSObject().put("validUntil", later).put("title", "My day").put("value", "3").put("detail", "meetings left").put("path", "/Calendar"))
      .put("quick", new JSObject().put("validUntil", later).put("actions", new JSArray()
        .put(new JSObject().put("label", "Inbox").put("icon", "inbox").put("path", "/Inbox"))
        .put(new JSObject().put("label", "Elsewhere").put("icon", "add").put("path", "/Settings"))));
    JSObject snapshot = new JSObject().put("version", 1).put("validUntil", later).put("cards", cards)
      .put("appearance", new JSObject().put("surface", "#102030").put("text", "#FFFFFF"));
    call("TorbetiaSession", "setSystemWidgetSnapshot", new JSObject().put("json", snapshot.toString()));

    assertEquals("Next call", text(widgets.getViewFor(meetings), R.id.widget_title));
    View day = widgets.getViewFor(today);
    assertEquals("My day", text(day, R.id.widget_title));
    assertEquals("3", text(day, R.id.widget_value));
    assertEquals("meetings left", text(day, R.id.widget_detail));
    // The appearance's #FFFFFF text colour is applied to the value line as Color.WHITE.
    assertEquals(Color.WHITE, ((TextView) day.findViewById(R.id.widget_value)).getCurrentTextColor());
    assertEquals("torbetia://app/Calendar", opens(day.findViewById(R.id.widget_root)));

    View actions = widgets.getViewFor(quick);
    assertEquals("Inbox", text(actions, R.id.widget_action_one_label));
    // Only two actions are supplied, so the third action slot is hidden.
    assertEquals(View.GONE, actions.findViewById(R.id.widget_action_three).getVisibility());
    // A path outside widgetPaths opens /Inbox.
    assertEquals("torbetia://app/Inbox", opens(actions.findViewById(R.id.widget_action_two)));

    // A resize to a tall widget renders it again, now with the "updated" line.
    Bundle tall = new Bundle();
    // A minimum height of 200 is what makes the widget count as tall.
    tall.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200);
    cards.getJSONObject("today").put("updated", "9:41");
    // Writing straight to storage does not re-render the widget, so the new "updated" value stays
    // hidden until the options change below triggers a render.
    TorbetiaWidgetSnapshot.write(activity, snapshot.toString());
    assertEquals("(gone)", text(widgets.getViewFor(today), R.id.widget_updated));
    AppWidgetManager.getInstance(activity).updateAppWidgetOptions(today, tall);
    assertEquals("9:41", text(widgets.getViewFor(today), R.id.widget_updated));
  }

  @Test
  public void invalidSnapshotsAreRefusedAndTheOldOneKept() throws Exception {
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
    int inbox = widgets.createWidget(InboxTorbetiaWidget.class, R.layout.torbetia_widget);
    // A minimal version-1 snapshot is accepted, and the Inbox widget's label takes its refresh
    // text.
    call("TorbetiaSession", "setSystemWidgetSnapshot", new JSObject().put("json", "{\"version\":1,\"refresh\":\"Kept\"}"));
    // A call with no json field is refused with a different message from a malformed snapshot.
    assertEquals("Widget snapshot required.", reject("TorbetiaSession", "setSystemWidgetSnapshot", NONE));
    // The 8,192-character pad makes the JSON longer than 8 KiB, and it is refused.
    String big = new JSObject().put("version", 1).put("pad", "x".repeat(8 * 1024)).toString();
    assertEquals("Could not update the widgets.", reject("TorbetiaSession", "setSystemWidgetSnapshot", new JSObject().put("json", big)));
    // A version other than 1 is refused.
    assertEquals("Could not update the widgets.", reject("TorbetiaSession", "setSystemWidgetSnapshot", new JSObject().put("json", "{\"version\":2}")));
    assertEquals("Kept", text(widgets.getViewFor(inbox), R.id.widget_label));
  }
}
