package org.ow2.opensuit.core.error;

/**
 * An error shown to the user with a message that is not localized.
 */
public class NonLocalizedError extends Exception
{
   private static final long serialVersionUID = 1L;

   private final String code;
   /**
    * Starts at 1 until setType changes it; the code and the message are stored apart, and the
    * message goes to Exception unchanged.
    */
   private short type = 1;

   public NonLocalizedError(String code, String message)
   {
      super(message);
      this.code = code;
   }

   public NonLocalizedError(String code, String message, Throwable cause)
   {
      super(message,cause);
      this.code = code;
   }

   public String getCode()
   {
      return code;
   }

   public short getType()
   {
      return type;
   }

   public void setType(short type)
   {
      this.type = type;
   }
}
