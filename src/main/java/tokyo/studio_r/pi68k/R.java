package tokyo.studio_r.pi68k;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_background = 0x7f080001;
    public static int ic_launcher_foreground = 0x7f080002;
    public static int ic_launcher_monochrome = 0x7f080003;
  }
}
