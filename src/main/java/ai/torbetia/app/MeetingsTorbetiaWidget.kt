/*
 * Declares the meetings widget by passing the MEETINGS kind to TorbetiaWidget.
 */
package ai.torbetia.app

class MeetingsTorbetiaWidget : TorbetiaWidget(TorbetiaWidgetKind.MEETINGS)
