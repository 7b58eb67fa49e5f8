package cz.ralsato.conftool.iptools;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper over a stream socket that assembles received data into JSON packets.
 * 
 */
public class JsonSocket {

  /**
   * Marker used to cut packets out of the byte stream. A packet ends at the brace that closes its
   * first one.
   */
  private static final String PACKET_START_SEQUENCE = "{\"head\":";
  private final StreamSocket socket;
  private String packetMerger = "";
  private String packetRest = "";

  public JsonSocket(InetAddress address, int port) {
    socket = new TcpCommunicator(address, port);
  }

  public JsonSocket(SerialPortCommunicator portCommunicator, int deviceNumber) {
    socket = new SerialSimpleSocket(portCommunicator, deviceNumber);
    portCommunicator.addSocket((SerialSimpleSocket) socket);
  }

  public void send(byte[] data) {
    socket.send(data);
  }

  public byte[] recv() {
    byte[] buff = null;
    String buffString = null;
    try {
      while (!socket.isClosed()) {
        // Text left after the previous packet end is parsed before anything new is read.
        if (!packetRest.equals("")) {
          buff = packetRest.getBytes(StandardCharsets.US_ASCII);
          packetRest = "";
        } else {
          buff = socket.recv();
        }
        // With nothing buffered, a null read returns null. With a partial packet buffered, reading
        // continues.
        if (buff == null &&  packetMerger.equals(""))
          return null;
        
        if (buff != null && buff.length > 0) {
          buffString = new String(buff, "US-ASCII");
          // The end is looked for in all the text read so far, as it may be split over two reads.
          String joined = packetMerger + buffString;
          int end = packetEnd(joined);
          if (end >= 0) {
            // Whatever follows the end, such as the start of the next packet, is kept for the
            // next call.
            packetRest = joined.substring(end);
            packetMerger = joined.substring(0, end);
          } else {
              // A start marker discards anything accumulated before it. Without an end, another
              // chunk is read.
              if (buffString.contains(PACKET_START_SEQUENCE)) {
                packetMerger = buffString.substring(buffString.indexOf(PACKET_START_SEQUENCE));
              } else {
                packetMerger += buffString;
              }
              continue;
          }
          // Leading bytes before the start marker are cut off so the parser sees only the packet.
          if (packetMerger.contains(PACKET_START_SEQUENCE)) {
            packetMerger = packetMerger
                .substring(packetMerger.indexOf(PACKET_START_SEQUENCE));
          }
          JSONObject packet = new LinkedJSONObject(packetMerger);
          // Rejects a packet without "head" by throwing JSONException.
          packet.getJSONObject("head");
          buff = null;
          packetMerger = "";
          buff = packet.toString().getBytes("US-ASCII");
          break;

        }

      }
    } catch (JSONException e) {
      System.err.println("err: " + packetMerger);
      System.err.flush();
      buff = null;
      packetMerger = "";

    } catch (Exception e) {
      e.printStackTrace();
    }
    return buff;
  }

  /**
   * Index just past the brace that closes the packet's first one (from the start marker, if any),
   * or -1 while the packet is incomplete. Braces inside strings do not count.
   */
  private static int packetEnd(String text) {
    int from = text.indexOf(PACKET_START_SEQUENCE);
    int depth = 0;
    boolean inString = false;
    for (int i = from < 0 ? text.indexOf('{') : from; i >= 0 && i < text.length(); i++) {
      char c = text.charAt(i);
      if (inString) {
        if (c == '\\') {
          i++;
        } else if (c == '"') {
          inString = false;
        }
      } else if (c == '"') {
        inString = true;
      } else if (c == '{') {
        depth++;
      } else if (c == '}' && --depth == 0) {
        return i + 1;
      }
    }
    return -1;
  }

  public void close() {
    socket.close();
  }

  public boolean isClosed() {
    return socket.isClosed();
  }

  public StreamSocket getSocket() {
    return socket;
  }

  public String getSource() {
    return null;
  }
}
