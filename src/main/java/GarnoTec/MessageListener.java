package GarnoTec;

/**
 * Receives the messages of a connection.
 */
interface MessageListener
{
  void messageReceived(int id, String message);
}
