/*
 * Forwards each message from the base protocol connection to an optional listener as an id and
 * text; start and stop do nothing.
 */
package GarnoTec;

import java.util.Vector;

class CustomUrlConnection extends ProtocolConnection
{
  private MessageListener listener;

  public CustomUrlConnection(String eProtocolName, String url, Vector vars, MessageListener listener)
  {
    super(eProtocolName, url, vars);
    String endpoint = url.substring("CUSTOM://".length());
    if (endpoint.length() == 0) {
    	endpoint = "ExampleVendor";
    }

    this.listener = listener;
  }
  
  @Override
  protected void onStart() throws Exception 
  {
  }

  @Override
  protected void onStop() throws Exception 
  {
  }
  
  @Override
  protected void onMessage(int id, String message, boolean last) throws Exception 
  {
	  // Without a listener, messages are dropped; the last flag is not forwarded.
	  if (listener != null) {
		  listener.messageReceived(id, message);
	  }
  }
}
