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
   * Markers used to cut packets out of the byte stream. A packet ends at the first "}}" or "}]}"
   * found in a chunk.
   */
  private static final String PACKET_START_SEQUENCE = "{\"head\":";
  private static final String PACKET_END_SEQUENCE = "}}";
  private static final String PACKET_ARRAY_END_SEQUENCE = "}]}";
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
          String aaa = "";

          if (buffString.contains(PACKET_END_SEQUENCE)) {
            aaa = buffString.substring(0, buffString.indexOf(PACKET_END_SEQUENCE) + PACKET_END_SEQUENCE.length());
            // Whatever follows the end marker, such as the start of the next packet, is kept for
            // the next call.
            packetRest = buffString
                .substring(buffString.indexOf(PACKET_END_SEQUENCE) + PACKET_END_SEQUENCE
                    .length());
            packetMerger += aaa;
          } else {
              if (buffString.contains(PACKET_ARRAY_END_SEQUENCE)) {
                aaa = buffString.substring(0, buffString.indexOf(PACKET_ARRAY_END_SEQUENCE) + PACKET_ARRAY_END_SEQUENCE.length());
                packetRest = buffString
                    .substring(buffString.indexOf(PACKET_ARRAY_END_SEQUENCE) + PACKET_ARRAY_END_SEQUENCE
                        .length());
                packetMerger += aaa;
              } else {
                  // A start marker discards anything accumulated before it. Without an end marker,
                  // another chunk is read.
                  if (buffString.contains(PACKET_START_SEQUENCE)) {
                    aaa = buffString.substring(buffString.indexOf(PACKET_START_SEQUENCE) );
                    packetMerger = aaa;
                  } else {
                    packetMerger += buffString;
                  }
                  continue;
              }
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
