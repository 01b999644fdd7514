/*
 * Decodes incoming device frames into message objects and encodes outgoing commands as byte
 * arrays, on top of CommandFactory. handleCommand is the single decoding entry point: it switches
 * on the signed command byte and passes the ByteReader to one private reader. That reader consumes
 * the message's fields in wire order, scales fixed-point integers where it keeps them, and returns
 * a result object or null. The build methods go the other way: each sizes a PacketWriter through
 * newWriter, writes fields in a fixed order, and closes it with finishWith or finishOnChannel plus
 * a message or channel code.
 */
package app.protocol;

import android.util.Log;

import app.io.HexUtils.ByteReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public final class FrameCodec extends CommandFactory {

   /**
    * deviceId goes straight to CommandFactory; FrameCodec declares no fields of its own.
    */
   public FrameCodec(int deviceId) {
      super(deviceId);
   }

   /**
    * Consumes 10 bytes: a short id, then longitude and then latitude as signed ints in units of
    * 1e-7, so 1134567890 becomes 113.456789.
    */
   private Beacon readPosition(ByteReader r) {
      Beacon report = new Beacon();
      report.id = r.readShort();
      report.lon = r.readInt() / 1e7;
      report.lat = r.readInt() / 1e7;
      return report;
   }

   /**
    * Consumes a fixed 75 bytes and returns an empty Extra, so the reader stays aligned for
    * anything that follows.
    */
   private Extra readFiller(ByteReader r) {

      Extra extra = new Extra();
      r.readBytes(75);
      return extra;
   }

   static class Setting {
      byte code;
      short value;
   }

   /**
    * Consumes 3 bytes: a signed code byte, then a short value.
    */
   private Setting readSetting(ByteReader r) {

      Setting st = new Setting();
      st.code = r.readByte();
      st.value = r.readShort();
      return st;
   }

   /**
    * Takes every remaining whole 4-byte int as one entry, numbered from 1 in arrival order. Fewer
    * than 4 trailing bytes are left unread, and an empty remainder yields an empty list.
    */
   private RegionList readEntries(ByteReader r) {

      List<Region> list = new ArrayList<>();

      short idx = 1;
      while (r.canRead(4)) {
         list.add(createEntry(idx, r.readInt()));
         idx++;
      }

      return new RegionList(list);
   }

   /**
    * Consumes 9 bytes (one byte and two ints) and returns an empty Reserved.
    */
   private Reserved readReserved(ByteReader r) {

      Reserved v = new Reserved();
      r.readByte();
      r.readInt();
      r.readInt();
      return v;
   }

   /**
    * Picks the scaling by entry number. Ids 5, 7, 9, 16, 17, 18, 23, 24 and 34 get value/10, so
    * 253 gives 25.3. Id 28 gets (value-1000)/1000, so 1500 gives 0.5. Every other id is built
    * without a scaled value.
    */
   private static Region createEntry(int id, int value) {

      switch (id) {
         case 5:
         case 7:
         case 9:
            return new Region(id, value, value / 10f);

         case 34:
         case 23:
         case 24:
            return new Region(id, value, value / 10f);

         case 16:
         case 17:
         case 18:
            return new Region(id, value, value / 10f);

         case 28:
            return new Region(id, value, (value - 1000) / 1000f);

         default:
            return new Region(id, value);
      }
   }

   /**
    * Outgoing request carrying a message type, a sequence number and one int argument;
    * buildRequest serializes it.
    */
   static class Request {

      byte messageType;
      short sequence;
      int argument;

      Request(byte messageType, short seq, int argument) {

         this.messageType = messageType;
         this.sequence = seq;
         this.argument = argument;
      }
   }

   /**
    * Fixes the message type to 30, with the int sent as the argument; Msg31Request does the same
    * with 31.
    */
   static class Msg30Request extends Request {
      Msg30Request(short seq, int type) {
         super((byte) 30, seq, type);
      }
   }

   static class Msg31Request extends Request {
      Msg31Request(short seq, int start) {
         super((byte) 31, seq, start);
      }
   }

   /**
    * Reads three marker bytes to pick the layout. If any one of them matches its character, the
    * multi-reading form follows directly. Otherwise one more byte is skipped, four in all, before
    * the single-reading form.
    */
   private ReadingBatch readReadings(ByteReader r) {

      byte a = r.readByte();
      byte b = r.readByte();
      byte c = r.readByte();

      if (a == 'V' || b == 'K' || c == '1') {
         return readMultipleReadings(r);
      }

      r.skip(1);
      return readSingleReading(r);
   }

   private ReadingBatch readSingleReading(ByteReader r) {

      List<Readings> list = new ArrayList<Readings>();

      Readings v = new Readings();
      r.readUnsignedShort();
      r.readUnsignedShort();
      r.readUnsignedShort();
      r.readByte();
      r.readUnsignedByte();
      r.readUnsignedByte();
      // n is a signed count byte. If n is 0 or negative, values stays null and the 28 value bytes
      // are skipped. Otherwise exactly 14 unsigned shorts are always consumed and the first n are
      // kept as value/1000, so 1500 becomes 1.5. If n exceeds 14, the array has n slots but only
      // 14 are filled.
      int n = r.readByte();
      if (n > 0) {
         v.values = new float[n];
         for (int i = 0; i < 14; i++) {
            if (i < n)
               v.values[i] = (float) r.readUnsignedShort() / 1000f;
            else
               r.skip(2);
         }
      } else {
         r.skip(2 * 14);
      }
      r.readCString(20);
      list.add(v);

      return new ReadingBatch(list);
   }

   /**
    * A signed count byte gives the number of entries, and 0 or below yields an empty batch. Each
    * entry holds an unsigned-byte count m, then m unsigned shorts scaled by 1/1000, then a C
    * string bounded by 20, then 11 more bytes of fields.
    */
   private ReadingBatch readMultipleReadings(ByteReader r) {

      List<Readings> list = new ArrayList<Readings>();

      int n = r.readByte();
      for (int j = 0; j < n; j++) {
         Readings v = new Readings();
         int m = r.readUnsignedByte();
         v.values = new float[m];
         for (int i = 0; i < m; i++) {
            v.values[i] = (float) r.readUnsignedShort() / 1000;
         }
         r.readCString(20);
         r.readUnsignedShort();
         r.readUnsignedShort();
         r.readShort();
         r.readUnsignedShort();
         r.readByte();
         r.readUnsignedByte();
         r.readUnsignedByte();
         list.add(v);
      }
      return new ReadingBatch(list);
   }

   /**
    * Block with an address, a declared length and the carried bytes; readDataBlock and
    * readSmallBlock fill it differently.
    */
   static class DataBlock {
      int address;
      int length;
      byte[] payload;
   }

   /**
    * Consumes one unsigned byte and returns an empty Block.
    */
   private Block readBlock(ByteReader r, int channel) {

      Block b = new Block();
      int blk = r.readUnsignedByte();
      return b;
   }

   /**
    * The payload size comes from the single unsigned length byte (0 to 255), not from the int
    * stored in length.
    */
   private DataBlock readDataBlock(ByteReader r) {

      DataBlock b = new DataBlock();
      b.address = r.readInt();
      int len = r.readUnsignedByte();
      b.length = r.readInt();
      b.payload = r.readBytes(len);

      return b;
   }

   /**
    * Consumes 11 single bytes, mixed signed and unsigned, and returns an empty ControlCode.
    */
   private ControlCode readStatus(ByteReader r) {

      ControlCode cc = new ControlCode();
      int a = r.readByte();
      int b = r.readUnsignedByte();
      int c = r.readByte();
      int d = r.readUnsignedByte();
      int e = r.readUnsignedByte();
      int f = r.readByte();
      int g = r.readUnsignedByte();
      int h = r.readByte();
      int i = r.readUnsignedByte();
      int j = r.readByte();
      int k = r.readUnsignedByte();
      return cc;
   }

   /**
    * Consumes 26 bytes of fields in a fixed order and returns an empty ErrorCode; the reads only
    * advance the reader.
    */
   private ErrorCode readInfo(ByteReader r) {

      ErrorCode ec = new ErrorCode();
      int code = r.readByte();
      int value = r.readUnsignedShort();
      int a = r.readUnsignedShort();
      int b = r.readUnsignedShort();
      int c = r.readUnsignedShort();
      int d = r.readInt();
      int e = r.readUnsignedShort();
      int f = r.readUnsignedShort();
      int g = r.readByte();
      int h = r.readShort();
      int i = r.readUnsignedByte();
      int j = r.readShort();
      int k = r.readShort();
      int unit = r.readUnsignedByte();
      return ec;
   }

   /**
    * Reads two floats, X then Y, 8 bytes in all; buildPositionCommand writes the same pair in the
    * same order.
    */
   private Vector2 readPair(ByteReader r) {

      Vector2 p = new Vector2();
      p.positionX = r.readFloat();
      p.positionY = r.readFloat();
      return p;
   }

   /**
    * Consumes 14 bytes (int, int, short, int) and returns an empty StatusCode.
    */
   private StatusCode readCounters(ByteReader r) {

      StatusCode st = new StatusCode();
      int read = r.readInt();
      int write = r.readInt();
      int index = r.readShort();
      int size = r.readInt();
      return st;
   }

   static class Uptime {
      int seconds;
   }

   /**
    * Reads an unsigned short, so seconds ranges from 0 to 65535.
    */
   private Uptime readUptime(ByteReader r) {

      final Uptime ut = new Uptime();
      ut.seconds = r.readUnsignedShort();
      return ut;
   }

   /**
    * Fields are read in wire order, which does not follow the field names: dValue2 comes before
    * dValue1, and gValue2 before gValue1. Most shorts are scaled by 1/10, and the two ints at
    * lValue1 and lValue2 by 1e-7.
    */
   private ImuSnapshot readSensors(ByteReader r) {

      ImuSnapshot results = new ImuSnapshot();

      results.pValue1 = r.readShort() / 10f;
      results.pValue2 = r.readShort() / 10f;
      results.pValue3 = r.readShort() / 10f;

      results.bValue1 = r.readShort() / 10f;
      results.bValue2 = r.readShort() / 10f;
      results.bValue3 = r.readShort() / 10f;

      results.dValue2 = r.readShort();
      results.dValue1 = r.readShort() / 10f;
      results.gValue2 = r.readShort();

      int temp = r.readUnsignedShort();

      // the top bits select how the rest of the word is packed
      results.eValue1 = (temp & 0xF000) >> 14;

      switch (results.eValue1) {
         case 0:
            // With selector 0 the top two bits are zero, so the whole word divided by 10 is the
            // value.
            results.eValue2 = temp / 10f;
            break;

         case 1:
            results.eValue3 = temp & 0x0FFF;
            break;

         case 2:
            // Two 7-bit fields: bits 0 to 6 go to eValue2 and bits 7 to 13 to eValue3.
            results.eValue2 = temp & 0x007F;
            results.eValue3 = (temp >> 7) & 0x007F;
            break;
      }

      results.nValue1 = r.readShort();
      results.nValue2 = r.readShort();
      results.gValue1 = (short) r.readByte();
      results.mValue1 = (short) r.readByte();
      results.mValue2 = (short) r.readByte();
      results.mValue3 = (short) r.readByte();

      results.tValue1 = (short) r.readByte();
      results.tValue2 = (short) r.readByte();
      results.lValue4 = r.readUnsignedByte() / 10f;
      results.mValue4 = r.readByte();

      results.lValue1 = r.readInt() / 1e7;
      results.lValue2 = r.readInt() / 1e7;
      results.lValue3 = r.readShort();
      results.fValue1 = r.readByte();
      results.fValue2 = r.readByte();
      results.fValue3 = r.readByte();
      results.fValue4 = r.readByte();
      // Single bytes here and before pValue4, and two bytes before temp2, are skipped to keep the
      // following fields aligned.
      r.skip(1);

      results.fValue5 = r.readUnsignedByte();

      r.skip(1);

      results.pValue4 = r.readUnsignedInt() / 10f;
      results.pValue5 = r.readUnsignedShort() / 10f;

      r.skip(2);

      // One byte packs two 4-bit values: the high nibble goes to zValue1 and the low nibble to
      // zValue3, so 0xA3 gives 10 and 3.
      int temp2 = r.readUnsignedByte();
      results.zValue1 = (temp2 & 0xF0) >> 4;
      results.zValue3 = (temp2 & 0x0F);

      results.zValue2 = r.readUnsignedByte() / 10f;
      results.zValue4 = r.readUnsignedByte() / 10f;

      results.fValue6 = r.readByte();

      return results;
   }

   /**
    * Consumes 14 bytes (three ints, two unsigned bytes) and returns an empty AckCode.
    */
   private AckCode readFlags(ByteReader r) {

      AckCode ack = new AckCode();
      int a = r.readInt();
      int b = r.readInt();
      int c = r.readInt();
      int d = r.readUnsignedByte();
      int e = r.readUnsignedByte();
      return ack;
   }

   private Counter readCounter(ByteReader r) {

      Counter c = new Counter();
      c.value = r.readUnsignedByte();
      return c;
   }

   /**
    * Consumes a 12-byte prefix, then up to four (y, x) int pairs scaled by 1e-7 and stored as x
    * then y, so samples holds four points in eight slots. A pair whose raw values are both 100
    * ends parsing with null, and the remaining pairs are left unread.
    */
   private SampleBuffer readBounds(ByteReader r) {

      SampleBuffer p = new SampleBuffer();
      r.skip(3);
      int a = r.readByte();
      p.samples = new double[8];
      r.skip(8);
      for (int k = 0, i = 0; i < 4; i++) {
         int y = r.readInt();
         int x = r.readInt();
         if (y == 100 && x == 100) {
            return null;
         }
         p.samples[k++] = x / 1e7;
         p.samples[k++] = y / 1e7;
      }

      return p;
   }

   /**
    * Like readEntries, but each entry keeps its raw int without scaling, and the index is an int
    * rather than a short.
    */
   private TrackPayload readEntryList(ByteReader r) {

      List<Region> entries = new ArrayList<>();

      int idx = 1;
      while (r.canRead(4)) {
         int type = r.readInt();
         entries.add(new Region(idx, type));
         idx++;
      }

      return new TrackPayload(entries);
   }

   /**
    * Always consumes 16 bytes: 8 into pwm slots 0-7 and 8 into servos slots 0-7. Only if at least
    * 12 more bytes remain are pwm 8-15 and servos 8-11 filled; otherwise those slots stay 0.
    */
   private StatusInfo readChannels(ByteReader r) {

      StatusInfo st = new StatusInfo();

      short[ ] pwm = new short[16];
      short[ ] servos = new short[12];

      for (int i = 0; i < 8; i++) {
         pwm[0 + i] = r.readUnsignedByte();
      }
      for (int i = 0; i < 8; i++) {
         servos[0 + i] = r.readUnsignedByte();
      }
      if (r.canRead(12)) {
         for (int i = 0; i < 8; i++)
            pwm[8 + i] = r.readUnsignedByte();
         for (int i = 0; i < 4; i++)
            servos[8 + i] = r.readUnsignedByte();
      }
      return st;
   }

   /**
    * Consumes 28 bytes. The date uses a two-digit year counted from 2000 in GMT+0, and sec carries
    * hundredths, so 4512 means 45 s and 120 ms. The 19 bytes after the date only advance the
    * reader.
    */
   private SettingsBlock readClock(ByteReader r) {
      SettingsBlock v = new SettingsBlock();

      int ms = r.readUnsignedShort();
      int year = r.readUnsignedByte();
      int month = r.readUnsignedByte();
      int day = r.readUnsignedByte();
      int hour = r.readUnsignedByte();
      int min = r.readUnsignedByte();
      int sec = r.readUnsignedShort();

      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
      // The month is 1-based on the wire but 0-based in Calendar, hence month - 1.
      calendar.set(2000 + year, month - 1, day, hour, min, sec / 100);
      calendar.set(Calendar.MILLISECOND, (sec % 100) * 10);
      long utc = calendar.getTimeInMillis();

      ms = r.readInt();
      int timeOverflow = r.readInt();

      r.readShort();
      r.readShort();
      r.readShort();
      r.readShort();
      r.readByte();
      r.readUnsignedShort();
      return v;
   }

   /**
    * Consumes 5 bytes: an id byte and two shorts.
    */
   private ParamSet readCount(ByteReader r) {
      ParamSet a = new ParamSet();
      int id = r.readByte();
      r.readShort();
      r.readShort();
      return a;
   }

   /**
    * The 32 bytes interleave the two keys: each step takes one byte for hashKey, then one for
    * aesKey, so wire bytes 0, 2, 4 and so on form hashKey.
    */
   private Config readKeys(ByteReader r) {
      Config keys = new Config();
      byte[ ] hashKey = new byte[16];
      byte[ ] aesKey = new byte[16];

      for (int i = 0; i < hashKey.length; i++) {
         hashKey[i] = r.readByte();
         aesKey[i] = r.readByte();
      }
      return keys;
   }

   /**
    * Consumes everything left in the reader and returns an empty Reading.
    */
   private Reading readMarker(ByteReader r) {

      Reading m = new Reading();
      r.readRemaining();
      return m;
   }

   static class SortieLog {
   }

   /**
    * Skips 16 bytes, then reads six unsigned bytes: a year counted from 2000, month, day, hour,
    * minute and second. They are interpreted in the GMT+8 zone, whereas readClock uses GMT+0.
    */
   private SortieLog readSortieTime(ByteReader r) {

      r.skip(0x10);

      final int year = r.readUnsignedByte();
      final int month = r.readUnsignedByte();
      final int day = r.readUnsignedByte();
      final int hours = r.readUnsignedByte();
      final int minutes = r.readUnsignedByte();
      final int seconds = r.readUnsignedByte();

      Log.d("VKProtocol", String.format("sortie: %d/%d/%d %d:%d:%d",
            year, month, day, hours, minutes, seconds));

      SortieLog sortieRequest = new SortieLog();

      Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));

      c.set(2000 + year, month - 1, day, hours, minutes, seconds);
      c.set(Calendar.MILLISECOND, 0);
      long timeInMillis = c.getTimeInMillis();

      return sortieRequest;
   }

   /**
    * Reads an unsigned short address, then takes the rest of the frame as payload; length is left
    * at 0.
    */
   private DataBlock readSmallBlock(ByteReader r) {

      DataBlock b = new DataBlock();
      b.address = r.readUnsignedShort();
      b.payload = r.readRemaining();
      return b;
   }

   /**
    * Consumes 17 bytes: a leading unsigned int, six unsigned shorts and a signed type byte; only
    * id, length and type are kept.
    */
   private TrackHeader readConfig(ByteReader r) {

      TrackHeader e = new TrackHeader();
      r.readUnsignedInt();
      e.id = r.readUnsignedShort();
      int expiration = r.readUnsignedShort();
      int mask = r.readUnsignedShort();
      e.length = r.readUnsignedShort();
      int device = r.readUnsignedShort();
      int product = r.readUnsignedShort();
      e.type = r.readByte();
      return e;
   }

   /**
    * Fields come in a fixed sequence: a name sized 10, three ints with build turned into its
    * decimal string, 15 skipped bytes, and model and serial C strings bounded by 10. Then come one
    * more int, 40 skipped bytes and a C string bounded by 20.
    */
   private VersionInfo readName(ByteReader r) {

      VersionInfo d = new VersionInfo();
      d.name = r.readString(10);
      d.build = String.valueOf(r.readInt());
      d.major = r.readInt();
      d.minor = r.readInt();
      r.skip(15);
      d.model = r.readCString(10);
      d.serial = r.readCString(10);
      String type = String.valueOf(r.readInt());
      r.skip(40);
      String mode = r.readCString(20);
      return d;
   }

   /**
    * Switches on the signed command byte, so ids above 127 appear negative: -106 is 0x96 and -57
    * is 0xC7. Returns null for unknown ids, and also when readBounds meets its end marker.
    */
   @Override
   Object handleCommand(ByteReader r, int channel, byte cmd) {

      switch (cmd) {
         case -106:
            // Logs the address, the declared length and the actual payload size, which may differ
            // from the declared length.
            final DataBlock dataBlock = readDataBlock(r);
            Log.e("VKProtocol", String.format("DATADOWN %d %d %d", dataBlock.address,
                  dataBlock.length, dataBlock.payload.length));
            return dataBlock;

         case 15:
            return readStatus(r);

         case 9:
            return readInfo(r);

         case 10:
            return readCounters(r);

         case 11:
            return readReserved(r);

         case 12:
            return readPosition(r);

         case 13:
            return readFiller(r);

         case 21:
            return readSetting(r);

         case 30:
            return readEntries(r);

         case 46:
            return readFlags(r);

         case 8:
            return readReadings(r);

         case 32:
            return readCounter(r);

         case 33:
            return readPair(r);

         case 48:
            return readBounds(r);

         case -57:
            return readBlock(r, channel);

         case 36:
            return readSortieTime(r);

         case 35:
            return readName(r);

         case 17:
            return readKeys(r);

         case 16:
            return readClock(r);

         case 113:
            return readMarker(r);

         case 1:
            return readUptime(r);

         case 37:
            return readCount(r);

         case 3:
            return readSensors(r);

         case 7:
            return readChannels(r);

         case 31:
            return readEntryList(r);

         case -101:
            return readSmallBlock(r);

         case -102:
            return readConfig(r);

         default:
            Log.d("VKProtocol", "Unsupport MSG_ID " + cmd);
            return null;
      }
   }

   /**
    * Writes a key byte and a short, then finishes with message code 21; buildIntCommand uses the
    * same layout with code 22.
    */
   byte[ ] buildFlagCommand(byte messageType, short value) {

      final int len = 1 + 2;
      PacketWriter w = newWriter(len);

      w.writeByte(messageType);
      w.writeShort(value);

      return w.finishWith((byte) 21);
   }

   /**
    * The int is cast to short, keeping only its low 16 bits, so 70000 goes out as 4464.
    */
   byte[ ] buildIntCommand(byte messageType, int value) {

      final int len = 1 + 2;
      PacketWriter w = newWriter(len);

      w.writeByte(messageType);
      w.writeShort((short) value);

      return w.finishWith((byte) 22);
   }

   /**
    * The short after the key is 1 when enabling and 6 otherwise; the 7-byte payload goes out under
    * code 20.
    */
   byte[ ] buildToggleCommand(byte key, boolean enable, int value) {

      final int len = 1 + 2 + 4;
      PacketWriter w = newWriter(len);

      w.writeByte(key);
      w.writeShort((short) (enable ? 1 : 6));
      w.writeInt(value);

      return w.finishWith((byte) 20);
   }

   /**
    * Reserves room for a 2-byte position and 128 data bytes. buf is written whole, and the frame
    * is closed with cmd on channel code -55.
    */
   byte[ ] buildDataCommand(byte cmd, short position, byte[ ] buf) {

      final int len = 2 + 128;
      PacketWriter w = newWriter(len);

      w.writeShort(position);
      w.writeBytes(buf);

      return w.finishOnChannel(cmd, (byte) -55);
   }

   /**
    * Sends cmd with no payload on channel code -54; buildValueCommand uses -56 with a 4-byte int.
    */
   byte[ ] buildEmptyCommand(byte cmd) {

      return newWriter(0).finishOnChannel(cmd, (byte) -54);
   }

   byte[ ] buildValueCommand(byte cmd, int v) {

      final int len = 4;
      PacketWriter w = newWriter(len);

      w.writeInt(v);

      return w.finishOnChannel(cmd, (byte) -56);
   }

   /**
    * Mirror of readPair: X then Y as floats under code 33.
    */
   byte[ ] buildPositionCommand(float x, float y) {

      final int len = 8;
      PacketWriter w = newWriter(len);

      w.writeFloat(x);
      w.writeFloat(y);

      return w.finishWith((byte) 33);
   }

   byte[ ] buildStatusCommand(byte mask) {

      final int len = 2;
      PacketWriter w = newWriter(len);

      w.writeByte(mask);

      return w.finishWith((byte) 1);
   }

   byte[ ] buildTimeCommand(int n) {

      final int len = 18;
      PacketWriter w = newWriter(len);

      w.writeShort((short) n);

      return w.finishWith((byte) 36);
   }

   /**
    * Writes the sequence short, then the argument int, 6 bytes, under the request's own message
    * type, such as 30 or 31 from the subclasses.
    */
   byte[ ] buildRequest(Request r) {

      PacketWriter w = newWriter(6);

      w.writeShort(r.sequence);
      w.writeInt(r.argument);

      return w.finishWith(r.messageType);
   }

   /**
    * Produces the same bytes as buildOptionCommand: a key byte, the value cut to a short, and code
    * 20.
    */
   byte[ ] buildSettingCommand(byte key, int value) {
      PacketWriter w = newWriter(1 + 2);
      w.writeByte(key);
      w.writeShort((short) value);
      return w.finishWith((byte) 20);
   }

   /**
    * A zero int leads the payload. amount travels in tenths as one byte: 1.25 becomes 13 after
    * rounding, while 13.0 becomes 130, which wraps to -126 when cast to byte.
    */
   byte[ ] buildLevelCommand(int code, float amount, int value) {
      PacketWriter w = newWriter(4 + 1 + 1 + 4);

      w.writeInt(0);
      w.writeByte((byte) code);
      w.writeByte((byte) (Math.round(amount * 10f)));
      w.writeInt(value);

      return w.finishWith((byte) 42);
   }

   /**
    * Copies at most 128 elements of array from index start, each cut to its low byte; header and n
    * are cut to shorts. With 200 elements and start 150, 50 bytes are copied and 78 zeros follow;
    * a start past the end gives all zeros.
    */
   byte[ ] buildArrayCommand(int header, int n, int[ ] array, int start) {

      PacketWriter w = newWriter(4 + 128);

      w.writeShort((short) header);
      w.writeShort((short) n);

      // always 128 bytes of data, padded with zeros
      int i = 0;
      while (i < 128 && start < array.length) {
         int item = array[start];
         start++;
         i++;
         w.writeByte((byte) item);
      }

      while (i < 128) {
         w.writeByte((byte) 0);
         i++;
      }

      return w.finishWith((byte) 43);
   }

   byte[ ] buildOptionCommand(byte key, int value) {
      PacketWriter w = newWriter(1 + 2);
      w.writeByte(key);
      w.writeShort((short) value);
      return w.finishWith((byte) 20);
   }

   /**
    * name fills a field sized 10. cs must be a decimal integer string, or Integer.parseInt throws
    * NumberFormatException. This matches the leading layout that readName reads.
    */
   byte[ ] buildNameCommand(String name, String cs) {

      PacketWriter w = newWriter(57);
      w.writeString(name, 10);
      w.writeInt(Integer.parseInt(cs));
      return w.finishWith((byte) 35);
   }

   static class Waypoint {
      short index;
      double latitude;
      double longitude;
      float speed;
      float heading;
      byte flags;
      short count;
      byte mode;
      short delay;
      float distance;
      short duration;
   }

   /**
    * Writes 28 bytes under code 40. Latitude and longitude are rounded to units of 1e-7, so 22.5
    * becomes 225000000. Speed, heading and distance are scaled by 100 and truncated toward zero,
    * heading into a short. Duration goes out before distance.
    */
   byte[ ] buildWaypointCommand(Waypoint waypoint) {

      PacketWriter w = newWriter(2 + 4 + 4 + 4 + 2 + 1 + 2 + 1 + 2 + 2 + 4);

      w.writeShort(waypoint.index);
      w.writeInt((int) (Math.round(waypoint.latitude * 1e7)));
      w.writeInt((int) (Math.round(waypoint.longitude * 1e7)));
      w.writeInt((int) (waypoint.speed * 100));
      w.writeShort((short) (waypoint.heading * 100));
      w.writeByte(waypoint.flags);
      w.writeShort(waypoint.count);
      w.writeByte(waypoint.mode);
      w.writeShort(waypoint.delay);
      w.writeShort(waypoint.duration);
      w.writeInt((int) (waypoint.distance * 100));

      return w.finishWith((byte) 40);
   }

}
