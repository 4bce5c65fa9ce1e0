import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds the game's packed resource files /0 ... /10 from the plain sources in a data folder, in
 * the format GameScreen.loadResources reads: per resource a varint length, a type byte and the
 * payload. Usage: java Pack.java DATA_DIR OUT_DIR
 */
public class Pack {
   static Path dir;

   public static void main(String[] args) throws IOException {
      dir = Paths.get(args[0]);
      Path out = Paths.get(args[1]);
      Files.createDirectories(out);
      ByteArrayOutputStream[] files = new ByteArrayOutputStream[11];
      int next = 0;
      for (String line : lines("resources.txt")) {
         String[] w = line.split("\\s+");
         int id = Integer.parseInt(w[0]);
         int file = Integer.parseInt(w[1]);
         if (id != next++) throw new IOException("resource " + id + " is out of order");
         byte[] record;
         switch (w[2]) {
            case "strings": record = strings(w[3]); break;
            case "image": record = image(Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5], 16)); break;
            case "sprite": record = sprite(w[3]); break;
            case "table": record = table(w[3]); break;
            case "midi": record = midi(); break;
            default: throw new IOException("unknown kind " + w[2]);
         }
         if (files[file] == null) files[file] = new ByteArrayOutputStream();
         varint(files[file], record.length);
         files[file].write(record);
      }
      for (int i = 0; i < files.length; i++) Files.write(out.resolve(String.valueOf(i)), files[i].toByteArray());
   }

   /** The file's lines without blank lines and '#' comment lines, unless raw. */
   static List<String> lines(String name) throws IOException {
      List<String> list = new ArrayList<>();
      for (String l : Files.readAllLines(dir.resolve(name), StandardCharsets.US_ASCII)) {
         if (!l.trim().isEmpty() && !l.startsWith("#")) list.add(l.trim());
      }
      return list;
   }

   static void varint(ByteArrayOutputStream b, int v) {
      int shift = 28;
      while (shift > 0 && (v >>> shift) == 0) shift -= 7;
      for (; shift > 0; shift -= 7) b.write(0x80 | (v >>> shift) & 127);
      b.write(v & 127);
   }

   /** Type 3: one entry a line, every line kept, blank ones too. */
   static byte[] strings(String name) throws IOException {
      List<String> entries = Files.readAllLines(dir.resolve(name), StandardCharsets.US_ASCII);
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      b.write(3);
      varint(b, entries.size());
      for (String s : entries) {
         byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
         varint(b, bytes.length);
         b.write(bytes);
      }
      return b.toByteArray();
   }

   /**
    * Type 5: a blank one-colour image, 1-bit indexed with a one-entry 4-bit RGB palette. The
    * record keeps the CRCs; the loader adds the signature, chunk headers and IEND.
    */
   static byte[] image(int w, int h, int rgb) throws IOException {
      byte[] rows = new byte[h * (1 + (w + 7) / 8)];
      Deflater deflater = new Deflater();
      deflater.setInput(rows);
      deflater.finish();
      byte[] buf = new byte[rows.length + 64];
      byte[] idat = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
      ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(ihdr);
      d.writeInt(w);
      d.writeInt(h);
      d.write(new byte[] {1, 3, 0, 0, 0});
      int r = rgb >> 8 & 15, g = rgb >> 4 & 15, bl = rgb & 15;
      byte[] plte = {(byte) (r * 255 / 15), (byte) (g * 255 / 15), (byte) (bl * 255 / 15)};
      ByteArrayOutputStream rest = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(rest);
      varint(rest, w);
      varint(rest, h);
      o.write(0x02);
      o.writeInt(crc("IHDR", ihdr.toByteArray()));
      o.write(1);
      o.writeShort(rgb & 0xfff);
      o.writeInt(crc("PLTE", plte));
      o.write(idat);
      o.writeInt(crc("IDAT", idat));
      int png = 8 + 25 + 12 + plte.length + 12 + idat.length + 12;
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      b.write(5);
      varint(b, png - rest.size());
      b.write(rest.toByteArray());
      return b.toByteArray();
   }

   static int crc(String type, byte[] data) {
      CRC32 c = new CRC32();
      c.update(type.getBytes(StandardCharsets.US_ASCII));
      c.update(data);
      return (int) c.getValue();
   }

   /**
    * A sprite definition as FontRenderer and Menu read it: the slot (-1 for none), the frames as
    * x y w h ox oy, the actions as frame:time pairs (time in 10 ms). Lines: "slot N", "frame x y w
    * h ox oy", "grid x y columns w h count ox oy" (count frames row by row), "action f:t f:t ...".
    */
   static byte[] sprite(String name) throws IOException {
      ByteArrayOutputStream frames = new ByteArrayOutputStream();
      ByteArrayOutputStream actions = new ByteArrayOutputStream();
      int slot = -1, nFrames = 0, nActions = 0;
      for (String line : lines(name)) {
         String[] w = line.split("\\s+");
         int[] v = new int[w.length];
         for (int i = 1; i < w.length; i++) if (!w[i].contains(":")) v[i] = Integer.parseInt(w[i]);
         switch (w[0]) {
            case "slot": slot = v[1]; break;
            case "frame":
               for (int i = 1; i <= 6; i++) frames.write(v[i]);
               nFrames++;
               break;
            case "grid":
               for (int i = 0; i < v[6]; i++, nFrames++) {
                  frames.write(v[1] + i % v[3] * v[4]);
                  frames.write(v[2] + i / v[3] * v[5]);
                  frames.write(new byte[] {(byte) v[4], (byte) v[5], (byte) v[7], (byte) v[8]});
               }
               break;
            case "action":
               actions.write(w.length - 1);
               for (int i = 1; i < w.length; i++) {
                  String[] ft = w[i].split(":");
                  actions.write(Integer.parseInt(ft[0]));
                  actions.write(Integer.parseInt(ft[1]));
               }
               nActions++;
               break;
            default: throw new IOException(name + ": " + line);
         }
      }
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      b.write(1);
      b.write(slot);
      b.write(nFrames);
      b.write(frames.toByteArray());
      b.write(nActions);
      b.write(actions.toByteArray());
      return b.toByteArray();
   }

   /**
    * Rows of numbers; the "columns" line gives each column's size in bytes (4 is a big-endian
    * int), and a "count" line puts the row count in front as one byte.
    */
   static byte[] table(String name) throws IOException {
      ByteArrayOutputStream rows = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(rows);
      int[] sizes = null;
      boolean count = false;
      int n = 0;
      for (String line : lines(name)) {
         String[] w = line.split("\\s+");
         if (w[0].equals("count")) {
            count = true;
         } else if (w[0].equals("columns")) {
            sizes = new int[w.length - 1];
            for (int i = 1; i < w.length; i++) sizes[i - 1] = Integer.parseInt(w[i].substring(w[i].indexOf(':') + 1));
         } else {
            if (w.length != sizes.length) throw new IOException(name + ": " + line);
            for (int i = 0; i < w.length; i++) {
               if (sizes[i] == 4) d.writeInt(Integer.parseInt(w[i]));
               else d.write(Integer.parseInt(w[i]));
            }
            n++;
         }
      }
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      b.write(1);
      if (count) b.write(n);
      b.write(rows.toByteArray());
      return b.toByteArray();
   }

   /**
    * A small valid MIDI file: format 0, one track holding only its end, after 16384 silent ticks
    * (85 s), so the player stays started for a while as with a real track.
    */
   static byte[] midi() {
      return new byte[] {1, 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 6, (byte) 0x81, (byte) 0x80, 0, (byte) 0xFF, 0x2F, 0};
   }
}
