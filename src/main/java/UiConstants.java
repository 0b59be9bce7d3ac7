/*
 * Shared UI settings, including the device default font used for drawn text.
 */
import javax.microedition.lcdui.Font;

/**
 * UiConstants 类保存了应用程序中一些常用 UI 元素的定义。
 * 
 * 
 */
public class UiConstants {
  
  public static final Font font = Font.getDefaultFont();
  
  public static boolean enabled = true;
}
