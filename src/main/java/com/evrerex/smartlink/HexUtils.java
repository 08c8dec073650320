/*
 * Static helpers that convert between primitives, byte arrays, hex text and strings. Ints, chars,
 * floats, longs and doubles use big-endian order (most significant byte first), while the
 * short-array helpers use little-endian order. The two UTF-16 readers prepend a little-endian byte
 * order mark before decoding. The object helpers go through Java serialization and return null on
 * failure.
 */
package com.evrerex.smartlink;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class HexUtils {
    public static int copyBytes(byte[] d, byte[] s) {
        return copyBytes(d, 0, s, 0, s.length);
    }

    public static int copyBytes(byte[] d, int dOff, byte[] s) {
        return copyBytes(d, dOff, s, 0, s.length);
    }

    /**
     * Copies len bytes from s at sOff into d at dOff and returns dOff + len, the next write
     * position, so calls can be chained.
     */
    public static int copyBytes(byte[] d, int dOff, byte[] s, int sOff, int len) {
        for (int i = 0; i < len; i++) {
            d[dOff + i] = s[sOff + i];
        }
        dOff += len;
        return dOff;
    }

    public static String byteToHex(byte b) {
        int value = b & 0xff;
        // Always two lowercase digits: 5 becomes "05", and a byte of -1 is masked to 255 and
        // becomes "ff".
        return (value < 16 ? "0" : "") + Integer.toHexString(value);
    }

    public static byte charToByte(char c) {
		return (byte) c;
	}

    public static byte intToByte(int i) {
		return (byte) (i & 0xff);
	}

    public static char byteToChar(byte b) {
		return (char) b;
	}

    public static int byteToInt(byte b) {
		return (int) b & 0xff;
	}

    public static byte hexToByte(String hex) {
		// Parsing "ff" gives 255, and the cast wraps it to -1.
		return (byte) Integer.parseInt(hex, 16);
	}

    public static char bytesToChar(byte[] b) {
		// Big-endian: {0x12, 0x34} gives the char 0x1234; masking the low byte keeps a negative
		// byte from filling the high bits with ones.
		return (char) (((b[0] << 8) & 0xff00L) | (b[1] & 0xffL));
	}

    public static byte[] charToBytes(char c) {
		byte[] b = new byte[2];
		b[0] = (byte) (c >>> 8);
		b[1] = (byte) c;
		return b;
	}

    public static int bytesToInt(byte[] b) {
    	// Reads b[0..3] as a big-endian int; each shifted byte is masked because a negative byte
    	// sign-extends when promoted to int.
    	return ((0xff000000 & (b[0] << 24))  |
    			(0xff0000 & (b[1] << 16)) |
    			(0xff00 & (b[2] << 8))    |
    			(0xff & b[3]));
    }

    public static int bytesToInt(byte[] b, int off, int len) {
        int res, j;
        res = 0;
        // Reads the len bytes that end at off + len as a big-endian value, filling from the least
        // significant byte upward; lengths above 4 use only the last four bytes. Example: {0x01,
        // 0x02, 0x03}, off 0, len 2 gives 0x0102.
        j = off + len;
        res |= (0xff & b[j - 1]);
        if (len > 1) {
            res |= (0xff00 & (b[j - 2] << 8));
            if (len > 2) {
                res |= (0xff0000 & (b[j - 3] << 16));
                if (len > 3) {
                    res |= (0xff000000 & (b[j - 4] << 24));
                }
            }
        }
        return res;
    }

    public static void intToBytes(byte[] b, int off,int len,int a) {
        // Writes the low len bytes of a, big-endian, ending at off + len, the inverse of
        // bytesToInt(b, off, len); higher bytes are dropped, so 0x12345 with len 2 stores 0x23,
        // 0x45.
        int j = off + len;
        b[j - 1] = (byte) a;
        if(len > 1){
            b[j - 2] = (byte) (a >> 8);
            if (len > 2) {
                b[j - 3] = (byte) (a >> 16);
                if (len > 3) {
                    b[j - 4] = (byte) (a >> 24);
                }
            }
        }
    }

    public static byte[] intToBytes(int n) {
		byte[] b = new byte[4];
		b[0] = (byte) (n >> 24);
		b[1] = (byte) (n >> 16);
		b[2] = (byte) (n >> 8);
		b[3] = (byte) n;
		return b;
	}

    public static float bytesToFloat(byte[] b) {
		// Reinterprets the four bytes as IEEE 754 bits rather than converting a numeric value.
		return Float.intBitsToFloat(bytesToInt(b));
	}
	
    public static byte[] floatToBytes(float f) {
		return intToBytes(Float.floatToIntBits(f));
	}

    public static long bytesToLong(byte[] b) {
    	// Each byte is widened to long before shifting, because an int shift by 56 would wrap
    	// modulo 32.
    	return (
    			(0xff00000000000000L & ((long) b[0] << 56))  |
    			(0xff000000000000L & ((long) b[1] << 48)) |
    			(0xff0000000000L & ((long) b[2] << 40))   |
    			(0xff00000000L & ((long) b[3] << 32))  |
    			(0xff000000L & ((long) b[4] << 24))  |
    			(0xff0000L & ((long) b[5] << 16))   |
    			(0xff00L & ((long) b[6] << 8))     |
    			(0xffL & b[7])
                );
	}
	
    public static byte[] longToBytes(long n) {
		byte[] b = new byte[8];
		// The cast keeps only the low eight bits, so unsigned and signed shifts give the same
		// bytes here.
		b[0] = (byte) (n >>> 56);
		b[1] = (byte) (n >>> 48);
		b[2] = (byte) (n >>> 40);
		b[3] = (byte) (n >>> 32);
		b[4] = (byte) (n >>> 24);
		b[5] = (byte) (n >>> 16);
		b[6] = (byte) (n >>> 8);
		b[7] = (byte) n;
		return b;
	}

    public static double bytesToDouble(byte[] b) {
		return Double.longBitsToDouble(bytesToLong(b));
	}
	
    public static byte[] doubleToBytes(double d) {
		return longToBytes(Double.doubleToLongBits(d));
	}
	
    public static Object bytesToObject(byte[] bytes) {
		// Returns null when the bytes are not serialized data or name a class that cannot be
		// loaded; the exception is only printed.
		Object obj = null;
		try {
			ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
			ObjectInputStream oi = new ObjectInputStream(bi);
			obj = oi.readObject();
            oi.close();
            bi.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
    public static byte[] objectToBytes(Object obj) {
		byte[] bytes = null;
		// Returns null when obj or anything it references is not serializable, since writeObject
		// then throws an IOException subclass.
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			oo.writeObject(obj);
			oo.flush();
			bytes = bo.toByteArray();
			oo.close();
            bo.close();
		} catch (IOException e) {
            e.printStackTrace();
		} 
		return bytes;
	}

    public static short[] bytesToShorts(byte[] b) {
        short[] s = new short[b.length / 2];
        for (int i = 0; i < s.length; i++) {
            // Little-endian pairs: {0x34, 0x12} gives 0x1234; an odd trailing byte is ignored
            // because the length is halved.
            s[i] = (short) ((b[i*2] & 0xff) | (b[i*2+1] & 0xff) << 8);
        }
        return s;
    }

    public static byte[] shortsToBytes(short[] s) {
        byte[] b = new byte[s.length*2];
        for (int i = 0; i < b.length; i++) {
            // Even indexes take the low byte of s[i/2] and odd indexes the high byte, matching
            // bytesToShorts.
            if (i % 2 == 0) {
                b[i] = (byte) s[i/2];
            } else {
                b[i] = (byte) (s[i/2] >> 8);
            }
        }
        return b;
    }

    public static String bytesToStr(byte[] b) {
        String s = "";
        try {
            // Decodes with the platform default charset.
            s = new String(b);
        } catch (Exception e) {
        }
        return s;
    }

    public static String utf16BytesToStr(byte[] b) {
        String s = "";
        try {
            // The leading 0xFF 0xFE is the UTF-16 little-endian byte order mark, so the "utf-16"
            // decoder reads the rest as little-endian pairs; any failure leaves "".
            byte[] r = new byte[b.length + 2];
            r[0] = (byte) 0xFF;
            r[1] = (byte) 0xFE;
            for (int i = 0; i < b.length; i++) {
                r[i + 2] = b[i];
            }
            s = new String(r, "utf-16");
        } catch (Exception e) {
        }
        return s;
    }

    public static String bytesToFilename(byte[] b) {
        String s = "";
        if (b == null) return s;

        // Arrays shorter than 13 bytes containing a dot followed by a non-zero byte are taken as
        // single-byte names in the default charset; all others are decoded as little-endian
        // UTF-16. Example: "a.txt" as five bytes has '.' then 't', so it is returned as is.
        if (b.length < 13) {
            boolean hasSuffix = false;
            for (int i = 0; i < b.length - 1; i++) {
                if (b[i] == '.' && b[i + 1] != 0) {
                    hasSuffix = true;
                    break;
                }
            }

            if (hasSuffix) {
                s = new String(b);
                return s;
            }
        }
        try {
            byte[] r = new byte[b.length + 2];
            r[0] = (byte) 0xFF;
            r[1] = (byte) 0xFE;
            for (int i = 0; i < b.length; i++) {
                r[i + 2] = b[i];
            }
            s = new String(r, "utf-16");
        } catch (Exception e) {
        }
        return s;
    }

    public static byte[] strToBytes(String s) {
        byte[] b = null;
        try {
            // Encodes as GB2312; null is returned if s is null or the charset is unavailable.
            b = s.getBytes("gb2312");
        } catch (Exception e) {
        }
        return b;
    }

    public static String bytesToUnicode(byte[] b) {
        StringBuilder sb = new StringBuilder("");
        // Expects an even length; each big-endian pair becomes one char.
        for (int i = 0; i < b.length; i+=2) {
            sb.append(bytesToChar(new byte[]{b[i], b[i + 1]}));
        }
        return sb.toString();
    }

    public static byte[] unicodeToBytes(String s) {
        byte[] b = new byte[s.length() * 2];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Writes each char high byte first, the reverse of bytesToUnicode.
            byte c_hi = (byte)((c >> 8) & 0xff);
            byte c_lo = (byte)(c & 0xff);
            b[2 * i] = c_hi;
            b[2 * i + 1] = c_lo;
        }
        return b;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < bytes.length; i++) {
            sb.append(byteToHex(bytes[i])).append(" ");
        }
        // Bytes are joined with spaces and uppercased, e.g. {0x0a, -1} gives "0A FF"; the trailing
        // space is trimmed.
        return sb.toString().toUpperCase().trim();
    }

    public static byte[] hexToBytes(String hexString) {
        // Expects digits with no separators, e.g. "0AFF"; an odd final character is ignored.
        int count = hexString.length() / 2;
        System.out.println(count);
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            String sub = hexString.substring(i * 2, i * 2 + 2);
            b[i] = hexToByte(sub);
        }
        return b;
    }

	public static String strToHex(String s) {
		char[] hex = "0123456789ABCDEF".toCharArray();
		StringBuilder sb = new StringBuilder("");
		// Uses the platform default charset; each byte becomes two uppercase digits, e.g. "A"
		// gives "41".
		byte[] bs = s.getBytes();
		int bit;
		for (int i = 0; i < bs.length; i++) {
			// Masking with 0x0f0 before shifting keeps a negative byte's sign bits out of the
			// high-nibble index.
			bit = (bs[i] & 0x0f0) >> 4;
			sb.append(hex[bit]);
            bit = bs[i] & 0x0f;
			sb.append(hex[bit]);
		}
        return sb.toString().trim();
	}

    public static String strToHex2(String s) {
        char[] hex = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        byte[] bs = s.getBytes();
        int bit;
        for (int i = 0; i < bs.length; i++) {
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(hex[bit]);
            bit = bs[i] & 0x0f;
            sb.append(hex[bit]);
            sb.append(' ');
        }
        return sb.toString().trim();
    }
	
	public static String hexToStr(String hexStr) {
		String str = "0123456789ABCDEF";
		char[] hex = hexStr.toCharArray();
		byte[] bytes = new byte[hexStr.length() / 2];
		int n;
        for (int i = 0; i < bytes.length; i++) {
            // Digits must be uppercase, as strToHex writes them; each pair is rebuilt as high * 16
            // + low, then decoded with the default charset.
            n = str.indexOf(hex[2 * i]) * 16;
            n += str.indexOf(hex[2 * i + 1]);
            bytes[i] = (byte) (n & 0xff);
        }
		return new String(bytes);
	}

    public static String strToUnicode(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Hex digits come out lowercase.
            String s1 = Integer.toHexString(c);
            // Padded to four hex digits, so each escape has the six characters unicodeToStr reads.
            if (c > 128) {
                sb.append("\\u" + "0000".substring(s1.length()) + s1);
            } else {
                sb.append("\\u00" + (c < 16 ? "0" : "") + s1);
            }
        }
        return sb.toString();
    }

    public static String unicodeToStr(String s) {
        int count = s.length()/6;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++){
            String str = s.substring(i*6, (i+1)*6);
            String str1 = str.substring(2,4) + "00";
            String str2 = str.substring(4);
            char[] c = Character.toChars(Integer.valueOf(str1, 16) + Integer.valueOf(str2, 16));
            sb.append(new String(c));
        }
        return sb.toString();
    }
}
