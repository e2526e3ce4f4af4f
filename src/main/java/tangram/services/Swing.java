/*
 * Static Swing helpers for setting the look and feel, showing modal message and question dialogs,
 * centering windows, validating text fields, changing fonts and choosing a directory. The
 * validators throw `ExceptionNovalid`, which carries the field to focus. Their messages use the
 * field name, which `setLabel` copies from the field's label. `msgNovalid` always returns false so
 * validation code can return its result directly.
 */
package tangram.services;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

public final class Swing
{

  private Swing()
  {
  }

  public static void initialize()
  {
    try
    {
      // These properties are set before the look and feel so they apply to components created
      // afterwards. A failure is shown with `msgError`, and the program continues with the default
      // look.
      System.setProperty("swing.aatext", "true");
      System.setProperty("sun.awt.noerasebackground", "true");
      UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
    }
    catch (Throwable e)
    {
      msgError(e);
    }
  }

  public static void msgOk(String text)
  {
    JOptionPane.showMessageDialog(null, text, "Tangram Services", JOptionPane.INFORMATION_MESSAGE);
  }

  public static boolean msgAsk(String ask)
  {
    final String[] options = new String[]
    {
      "Áno", "Nie"
    };
    int r = JOptionPane.showOptionDialog(null, ask, "Tangram Services",
      JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
      null, options, options[0]);
    // Only the first button, "Áno", gives true. Closing the dialog returns `CLOSED_OPTION` (-1),
    // which counts as no.
    return (r == 0);
  }

  public static void msgError(Throwable e)
  {
    // The error is logged before the blocking dialog opens, so it is recorded even while the
    // dialog is still open.
    Utils.exceptionLog(e);
    JOptionPane.showMessageDialog(null, Utils.exceptionInfo(e), "Chyba", JOptionPane.ERROR_MESSAGE);
  }

  public static void msgWarning(String text)
  {
    JOptionPane.showMessageDialog(null, text, "Chyba", JOptionPane.WARNING_MESSAGE);
  }

  public static boolean msgNovalid(ExceptionNovalid e)
  {
    return msgNovalid(e.getMessage(), e.getFocus());
  }

  public static boolean msgNovalid(String text, Component focus)
  {
    if (focus != null)
    {
      // Focus is requested before the modal dialog opens, so the field is active once the dialog
      // is dismissed.
      focus.requestFocus();
    }
    JOptionPane.showMessageDialog(null, text + ".", "Nesprávna hodnota", JOptionPane.WARNING_MESSAGE);
    return false;
  }

  public static void msgText(String title, String text)
  {
    JOptionPane.showMessageDialog(null, text, title, JOptionPane.INFORMATION_MESSAGE);
  }

  public static void windowCenter(JFrame frame)
  {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = frame.getSize();
    // Integer division centers the window. For example, on a 1920x1080 screen an 800x600 frame is
    // placed at (560, 240). A window larger than the screen gets negative coordinates.
    frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
  }

  public static void windowCenter(JDialog frame)
  {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = frame.getSize();
    frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
  }

  public static void setLabel(JTextField field, JLabel label)
  {
    // The label text becomes the field name, which the validation messages show.
    field.setName(label.getText());
    label.setLabelFor(field);
  }

  public static void validateNotNull(JTextField field) throws ExceptionNovalid
  {
    // Trimmed, so a field holding only spaces counts as empty.
    String value = field.getText().trim();
    if (value.length() == 0)
    {
      throw new ExceptionNovalid("Hodnota pre " + field.getName() + " musí byť zadaná", field);
    }
  }

  public static void validateInt(JTextField field, boolean notNull,int minValue, int maxValue)
    throws ExceptionNovalid
  {
    try
    {
      String value = field.getText().trim();
      if (value.length() == 0 && notNull)
      {
        throw new ExceptionNovalid("Hodnota pre " + field.getName() + " musí byť zadaná", field);
      }
      // An empty value is accepted when `notNull` is false.
      if (value.length() == 0)
      {
        return;
      }
      // Range bounds are inclusive. With the range <1,12>, "13" gives the out-of-range message,
      // while "abc" or "99999999999" (too big for an `int`) gives the must-be-a-number message.
      int x = Integer.parseInt(value);
      if ((x < minValue) || (x > maxValue))
      {
        throw new ExceptionNovalid(field.getName() + " je mimo rozsah <"+minValue+","+maxValue+">", field);
      }
    }
    catch (NumberFormatException e)
    {
      throw new ExceptionNovalid(field.getName() + " musí byť číslo v rozsahu <"+minValue+","+maxValue+">", field);
    }
  }

  public static void changeFontStyle(Component component, int style)
  {
    Font font = component.getFont();
    // Keeps the family and size and replaces only the style.
    font = new Font(font.getFamily(), style, font.getSize());
    component.setFont(font);
  }

  public static String selectDirectory(Component parent, String directory, String title)
  {
    JFileChooser chooser = new JFileChooser();
    chooser.setCurrentDirectory(new java.io.File(directory));
    chooser.setDialogTitle(title);
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    chooser.setAcceptAllFileFilterUsed(false);
    // Returns null if the user cancels or closes the chooser.
    if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
    {
      return null;
    }
    String path = chooser.getSelectedFile().getAbsolutePath();
    String workDir = new java.io.File("").getAbsolutePath();
    // A path inside the working directory is returned as a relative path. Checking for the
    // separator stops a sibling such as /home/app2 from matching /home/app. For example,
    // /home/app/data/in becomes data/in.
    if (path.startsWith(workDir + File.separator))
    {
      path = path.substring(workDir.length() + 1);
    }
    return path;
  }
  
}
