/*
 * Declares the quick widget by passing the QUICK kind to TorbetiaWidget.
 */
package ai.torbetia.app

class QuickTorbetiaWidget : TorbetiaWidget(TorbetiaWidgetKind.QUICK)
