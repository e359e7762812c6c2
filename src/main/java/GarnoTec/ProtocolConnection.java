package GarnoTec;

import java.util.Vector;

/**
 * Base of the connections of a protocol. Subclasses react to start, stop and each incoming
 * message.
 */
abstract class ProtocolConnection
{
  protected String protocolName;
  protected String url;
  protected Vector vars;

  protected ProtocolConnection(String protocolName, String url, Vector vars)
  {
    this.protocolName = protocolName;
    this.url = url;
    this.vars = vars;
  }

  protected abstract void onStart() throws Exception;

  protected abstract void onStop() throws Exception;

  protected abstract void onMessage(int id, String message, boolean last) throws Exception;

  public void start() throws Exception
  {
    onStart();
  }

  public void stop() throws Exception
  {
    onStop();
  }

  /**
   * Hands one incoming message to onMessage.
   */
  public void receiveMessage(int id, String message, boolean last) throws Exception
  {
    onMessage(id, message, last);
  }
}
