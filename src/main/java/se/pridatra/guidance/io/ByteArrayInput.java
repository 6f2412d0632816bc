package se.pridatra.guidance.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A DataInputStream over bytes in memory; with copy set it reads its own copy of them, so the
 * caller may reuse the array.
 */
public final class ByteArrayInput extends DataInputStream {
  public ByteArrayInput( final byte[] data, final boolean copy ) {
    super( new ByteArrayInputStream( copy ? data.clone() : data ) );
  }
}
