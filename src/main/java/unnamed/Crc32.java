package unnamed;

/**
 * Standard reflected CRC-32, updated one byte at a time through the table.
 */
public final class Crc32 {
   private static final long[] CRC_TABLE = new long[256];
   private long crc;

   public Crc32() {
      // Starts at all ones and getValue inverts the register, so no input at all yields 0.
      this.crc = 4294967295L;
   }

   public final void update(byte[] var1, int var2, int var3) {
      long var4 = this.crc;
      int var6 = var2;

      for(int var7 = 0; var7 < var3; ++var7) {
         // Masking undoes Java's byte sign extension, keeping the index within 0..255.
         int var8 = (int)(var4 & 255L ^ (long)var1[var6++]) & 0xFF;
         // The register stays a nonnegative 32-bit value, so >> acts as a logical shift.
         var4 = CRC_TABLE[var8] ^ var4 >> 8;
      }

      this.crc = var4 & 4294967295L;
   }

   public final void update(int var1) {
      long var2 = this.crc;
      this.crc = (CRC_TABLE[(int)(var2 & 255L) ^ var1 & 0xFF] ^ var2 >> 8) & 4294967295L;
   }

   public final long getValue() {
      return this.crc ^ 4294967295L;
   }

   // Reflected CRC-32 lookup table (polynomial 0xEDB88320)
   static {
      for(int var1 = 0; var1 <= 255; ++var1) {
         long var2 = (long)var1;

         for(int var4 = 0; var4 < 8; ++var4) {
            if ((var2 & 1L) != 0L) {
               var2 = var2 >> 1 ^ 3988292384L;
            } else {
               var2 >>= 1;
            }
         }

         CRC_TABLE[var1] = var2 & 4294967295L;
      }
   }
}
