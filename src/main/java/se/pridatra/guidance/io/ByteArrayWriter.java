package se.pridatra.guidance.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * A DataOutputStream that collects what is written in memory.
 */
public final class ByteArrayWriter extends DataOutputStream {
  public ByteArrayWriter() {
    super( new ByteArrayOutputStream() );
  }

  public byte[] toByteArray() {
    return ( (ByteArrayOutputStream)out ).toByteArray();
  }
}
