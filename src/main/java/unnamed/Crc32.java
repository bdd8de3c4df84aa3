/*
 * Keeps a running CRC-32: the register starts with all 32 bits set, update folds bytes in one at a
 * time through a table filled once when the class loads, and getValue returns the register with
 * all bits inverted.
 */
package unnamed;

public final class Crc32 {
   private static final long[] CRC_TABLE = new long[256];
   private long crc;

   public Crc32() {
      this.crc = 4294967295L;
   }

   public final void update(byte[] data, int offset, int length) {
      long register = this.crc;
      int pos = offset;

      for(int i = 0; i < length; ++i) {
         // The low register byte XOR the data byte picks the entry; the final mask keeps the index
         // in 0..255 when the byte is negative.
         int tableIndex = (int)(register & 255L ^ (long)data[pos++]) & 0xFF;
         register = CRC_TABLE[tableIndex] ^ register >> 8;
      }

      this.crc = register & 4294967295L;
   }

   public final void update(int b) {
      long register = this.crc;
      this.crc = (CRC_TABLE[(int)(register & 255L) ^ b & 0xFF] ^ register >> 8) & 4294967295L;
   }

   public final long getValue() {
      return this.crc ^ 4294967295L;
   }

   // Reflected CRC-32 lookup table (polynomial 0xEDB88320)
   static {
      for(int n = 0; n <= 255; ++n) {
         long entry = (long)n;

         for(int bit = 0; bit < 8; ++bit) {
            if ((entry & 1L) != 0L) {
               entry = entry >> 1 ^ 3988292384L;
            } else {
               entry >>= 1;
            }
         }

         CRC_TABLE[n] = entry & 4294967295L;
      }
   }
}
