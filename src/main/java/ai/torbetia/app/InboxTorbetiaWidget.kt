/*
 * Declares the inbox widget by passing the INBOX kind to TorbetiaWidget.
 */
package ai.torbetia.app

class InboxTorbetiaWidget : TorbetiaWidget(TorbetiaWidgetKind.INBOX)
