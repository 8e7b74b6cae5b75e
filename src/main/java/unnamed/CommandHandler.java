/*
 * Receives the MenuItem chosen on a panel; forms register through setCommandHandler.
 */
package unnamed;

public abstract interface CommandHandler
{
  public abstract void onCommand(MenuItem command);
}
