/*
 * Provides the TODAY widget kind through the shared TorbetiaWidget base.
 */
package ai.torbetia.app

import androidx.annotation.Keep

@Keep
class TodayTorbetiaWidget : TorbetiaWidget(TorbetiaWidgetKind.TODAY)
