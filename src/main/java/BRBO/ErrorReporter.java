/*
 * Keeps the first reported exception and its message in static fields, and prints every reported
 * message along with its stack trace.
 */
package BRBO;

class ErrorReporter
{
  private static java.lang.Exception firstError = null;
  private static java.lang.String firstErrorMessage = null;
  
  static final void report(java.lang.Exception exception, java.lang.String s)
  {
    if (firstError == null) {
      firstError = exception;
      firstErrorMessage = s;
    }
    System.out.println(new StringBuffer().append("ERROR: ").append(s).toString());
    exception.printStackTrace();
  }
}
