package androidx.core.telecom;

public final class R {
  private R() {}

  public static final class string {
    public static int callendpoint_name_earpiece = 2131623974;
    public static int callendpoint_name_speaker = 2131623975;
    public static int callendpoint_name_wiredheadset = 2131623976;

    private string() {}
  }
}
