package in.nordalix.app;

public final class R {
  private R(){}
  public static final class drawable { private drawable(){} public static int app_icon=2130968576; }
  public static final class string { private string(){} public static int reload=2131230728; }
  public static final class xml { private xml(){} public static int data_extraction_rules=2131427328; public static int file_paths=2131427329; }
}
