package com.melredor.sdk.utils;

/**
 * Standard alphabet with '+' and '/', always padded with '='. Decode skips space, tab, CR and LF.
 */
public final class Base64 {
    public static final boolean URL_SAFE = false;

    public static final int DECODE_TABLE_SIZE = 0x80;  // ASCII字符范围，也是解码表的长度
    public static final int ENCODE_TABLE_SIZE = 64;  // encode table大小
    public static final int BITS_PER_GROUP = 24;   // 用于编码的一组中有3个字节 / 24 位
    public static final int BITS_PER_BYTE = 8;  // byte的位数
    public static final int REMAINDER_16_BITS = 16;  // 余数为16个bit
    public static final int CHARS_PER_UNIT = 4;  // 4个字符为一个单位
    public static final char PAD_CHAR = '=';  // 用于填充的字符
    public static final int SIGN_MASK = -128;  // 有符号掩码
    //Base64解码表，长度为128。
    public static final byte[] DECODE_TABLE = new byte[DECODE_TABLE_SIZE];
    //编码表，长度为64。
    public static final char[] ENCODE_TABLE = new char[ENCODE_TABLE_SIZE];

    //init decode and encode tables
    static {
        // -1 marks every ASCII code outside the alphabet, including '=', so isBase64 rejects
        // padding.
        for (int i = 0; i < DECODE_TABLE.length; i++) {
            DECODE_TABLE[i] = (byte) -1;
        }
        for (int i = 'Z'; i >= 'A'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }
        for (int i = 'z'; i >= 'a'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }
        for (int i = '9'; i >= '0'; i--) {
            DECODE_TABLE[i] = (byte) (i - '0' + 26 + 26);
        }
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;
        for (int i = 0; i <= 25; i++) {
            ENCODE_TABLE[i] = (char) ('A' + i);
        }
        for (int i = 26, j = 0; i <= 51; i++, j++) {
            ENCODE_TABLE[i] = (char) ('a' + j);
        }
        for (int i = 52, j = 0; i <= 61; i++, j++) {
            ENCODE_TABLE[i] = (char) ('0' + j);
        }
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    /**
     * Returns whether or not the <code>octect</code> is in the base 64 alphabet.
     *
     * @param octect The value to test
     * @return <code>true</code> if the value is defined in the the base 64 alphabet, <code>false</code> otherwise.
     */
    public static boolean isBase64(final char octect) {
        // The range check runs first so a non-ASCII char never indexes past the 128-entry table.
        return (octect < DECODE_TABLE_SIZE) && (DECODE_TABLE[octect] != -1);
    }

    /**
     * 解码base64字符串.
     *
     * @param base64Data 待解码的base64字符串.
     * @return an array containing the decoded data bytes, or null if the base64 input data was invalid.
     */
    public static byte[] decode(final String base64Data) {
        if (null == base64Data) {
            return null;
        }
        // toCharArray gives a new array, so stripping whitespace in place leaves the input string
        // untouched.
        char[] base64DataChars = base64Data.toCharArray();
        // strip white space from message
        int len = stripWhitespace(base64DataChars);

        // After whitespace removal the input must be whole 4-char units; "QQ" alone gives null.
        if (len % CHARS_PER_UNIT != 0) {
            return null;
        }

        int numberQuadruple = len / CHARS_PER_UNIT;

        // Empty or whitespace-only input decodes to an empty array, not null.
        if (numberQuadruple == 0) {
            return new byte[0];
        }

        byte[] dt = new byte[numberQuadruple * 3];

        char d1;
        char d2;

        // 请注意循环之后需要针对’=’字符操作
        char d3;
        char d4;

        int i = 0;
        int j = 0;
        int dataIndex = 0;
        // Every quad but the last must be four alphabet chars; a '=' here fails isBase64 and the
        // result is null.
        for (; i < numberQuadruple - 1; i++) {
            d1 = base64DataChars[j++];
            d2 = base64DataChars[j++];
            d3 = base64DataChars[j++];
            d4 = base64DataChars[j++];
            if (!isBase64(d1) || !isBase64(d2) || !isBase64(d3) || !isBase64(d4)) {
                return null;
            } else {
                byte b1 = DECODE_TABLE[d1];
                byte b2 = DECODE_TABLE[d2];
                byte b3 = DECODE_TABLE[d3];
                byte b4 = DECODE_TABLE[d4];
                // Each 6-bit value is 0..63, so the shifts see no sign bits; the byte cast keeps
                // the low 8 bits of (b3 << 6).
                dt[dataIndex++] = (byte) ((b1 << 2) | (b2 >> 4));
                dt[dataIndex++] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
                dt[dataIndex++] = (byte) ((b3 << 6) | b4);
            }
        }

        // In the last quad the first two chars must be data. Four data chars give 3 bytes, "xx=="
        // gives 1 and "xxx=" gives 2. Any other shape, such as '=' before a data char, gives null.
        d1 = base64DataChars[j++];
        d2 = base64DataChars[j++];
        if (!isBase64(d1) || !isBase64(d2)) {
            return null;
        }
        byte b1 = DECODE_TABLE[d1];
        byte b2 = DECODE_TABLE[d2];
        d3 = base64DataChars[j++];
        d4 = base64DataChars[j];

        if (isBase64(d3) && isBase64(d4)) {  // d3, d4都不是’=‘
            byte b3 = DECODE_TABLE[d3];
            byte b4 = DECODE_TABLE[d4];
            dt[dataIndex++] = (byte) ((b1 << 2) | (b2 >> 4));
            dt[dataIndex++] = (byte) (((b2 & 0xf) << 4) | ((b3 >> 2) & 0xf));
            dt[dataIndex] = (byte) (b4 | (b3 << 6));
            return dt;
        }
        // Example "TQ==": T=19, Q=16, and the low 4 bits of 16 are 0, so the byte is
        // (19<<2)|(16>>4) = 76|1 = 77. Non-zero leftover bits are rejected.
        if (isPadding(d3) && isPadding(d4)) {  // d3, d4都是’=‘,(b2 & 0xf) 必须为0
            if (((b2 & 0xf) != 0))
                return null;  //illegal character

            // After the loop i is numberQuadruple - 1, so the i*3 bytes of full quads are copied
            // and dataIndex points just past them.
            byte[] tmp = new byte[i * 3 + 1];
            System.arraycopy(dt, 0, tmp, 0, i * 3);
            tmp[dataIndex] = (byte) ((b1 << 2) | (b2 >> 4));
            return tmp;
        }
        // Example "TWE=": T=19, W=22, E=4 give 77 and 97; the low 2 bits of E must be 0.
        if (!isPadding(d3) && isPadding(d4)) {  // 只有d4是’=',(b3 & 3) 必须为0
            byte b3 = DECODE_TABLE[d3];
            if (((b3 & 0x3) != 0))
                return null; //illegal character

            byte[] tmp = new byte[i * 3 + 2];
            System.arraycopy(dt, 0, tmp, 0, i * 3);
            tmp[dataIndex] = (byte) ((b1 << 2) | (b2 >> 4));
            tmp[dataIndex + 1] = (byte) (((b3 >> 2) & 0xf) | ((b2 & 0xf) << 4));
            return tmp;
        }
        return null;
    }


    /**
     * 将一组输入字节编码为已编码的字符数组.
     *
     * @param binaryData an array containing binary data to encode.
     * @return A character array containing the Base64 encoded data.
     */
    public static String encode(final byte[] binaryData) {
        if (null == binaryData) {
            return null;
        }

        // The bit count is an int, so the input must stay under 2^28 bytes. Output is 4 chars per
        // started 3-byte group: 4 bytes give 1 triplet, 8 leftover bits and 8 chars.
        int lengthDataBits = binaryData.length * BITS_PER_BYTE;
        if (lengthDataBits == 0) {
            return "";
        }

        int fewerThan24bits = lengthDataBits % BITS_PER_GROUP;
        int numberTriplets = lengthDataBits / BITS_PER_GROUP;
        int numberQuartet// 编码后的长度
                = fewerThan24bits != 0 ? numberTriplets + 1 : numberTriplets;
        char encodedData[]// 编码后的data
                = new char[numberQuartet * CHARS_PER_UNIT];

        byte k, l, b1, b2, b3;

        int encodedIndex = 0;
        int dataIndex = 0;
        int i;

        for (i = 0; i < numberTriplets; i++) {
            // get the next 3 bytes in the group
            b1 = binaryData[dataIndex++];
            b2 = binaryData[dataIndex++];
            b3 = binaryData[dataIndex++];

            l = (byte) (b2 & 0x0f);  // b2的低4bit
            k = (byte) (b1 & 0x03);  // b1的低2bit，

            // b1 >> 2 是算术右移，如果b1是个负数（最高位为1），高位会补1，需要异或把补上的高位清掉
            byte val1 = (b1 & SIGN_MASK) == 0 ? (byte) (b1 >> 2) : (byte) ((b1 >> 2) ^ 0xc0);
            // Example b2 = (byte)0xFF: b2 >> 4 is -1, and -1 ^ 0xf0 cast to byte is 0x0F = 15.
            // With k << 4 at most 48 the index stays within 63.
            byte val2 = (b2 & SIGN_MASK) == 0 ? (byte) (b2 >> 4) : (byte) ((b2 >> 4) ^ 0xf0);
            byte val3 = (b3 & SIGN_MASK) == 0 ? (byte) (b3 >> 6) : (byte) ((b3 >> 6) ^ 0xfc);

            encodedData[encodedIndex++] = ENCODE_TABLE[val1];
            // val2:
            // 1111 1111
            //  ^^^^ ^^^^
            // xxxx xx11
            encodedData[encodedIndex++] = ENCODE_TABLE[val2 | (k << 4)];
            // val3:
            // 1111 1111
            //     ^^^^ ^^^^
            // << 2
            // 1111xxxx
            // xx 来自 l
            encodedData[encodedIndex++] = ENCODE_TABLE[(l << 2) | val3];
            encodedData[encodedIndex++] = ENCODE_TABLE[b3 & 0x3f];  // 取出最后6bit，也就是64位编码范围
        }

        // form integral number of 6-bit groups
        if (fewerThan24bits == BITS_PER_BYTE) {
            // One leftover byte gives 2 chars from its 8 bits, the second with 4 zero low bits,
            // then two '='.
            b1 = binaryData[dataIndex];
            k = (byte) (b1 & 0x03);
            byte val1 = (b1 & SIGN_MASK) == 0
                    ? (byte) (b1 >> 2)
                    : (byte) ((b1 >> 2) ^ 0xc0);
            encodedData[encodedIndex++] = ENCODE_TABLE[val1];
            encodedData[encodedIndex++] = ENCODE_TABLE[k << 4];
            encodedData[encodedIndex++] = PAD_CHAR;
            encodedData[encodedIndex] = PAD_CHAR;
        } else if (fewerThan24bits == REMAINDER_16_BITS) {
            // Two leftover bytes give 3 chars from 16 bits, the third with 2 zero low bits, then
            // one '='.
            b1 = binaryData[dataIndex++];
            b2 = binaryData[dataIndex];
            l = (byte) (b2 & 0x0f);
            k = (byte) (b1 & 0x03);
            byte val1 = (b1 & SIGN_MASK) == 0
                    ? (byte) (b1 >> 2)
                    : (byte) ((b1 >> 2) ^ 0xc0);
            byte val2 = (b2 & SIGN_MASK) == 0
                    ? (byte) (b2 >> 4)
                    : (byte) ((b2 >> 4) ^ 0xf0);
            encodedData[encodedIndex++] = ENCODE_TABLE[val1];
            encodedData[encodedIndex++] = ENCODE_TABLE[val2 | (k << 4)];
            encodedData[encodedIndex++] = ENCODE_TABLE[l << 2];
            encodedData[encodedIndex] = PAD_CHAR;
        }

        return new String(encodedData);
    }

    /**
     * Removes any whitespace from the <code>characters</code> array.
     * <p>
     * Whitespace is defined by <code>{@link #isWhitespace(char)}</code>.
     *
     * @param characters the array of ASCII characters to strip whitespace from
     * @return the number of ASCII characters that are non-whitespace
     */

    public static int stripWhitespace(final char[] characters) {
        // Null counts as zero characters. The array is compacted in place, and entries past the
        // returned length are left stale.
        if (null == characters) {
            return 0;
        }

        int offset = 0;
        final int length = characters.length;

        for (int index = 0; index < length; index++) {
            final char character = characters[index];

            if (!isWhitespace(character)) {
                characters[offset++] = character;
            }
        }
        return offset;
    }


    /**
     * 判断给定char是否等于<code>PAD_CHAR</code>.
     *
     * @param byteToCheck 要检查的字符.
     * @return true 如果字符等于padding字符
     */
    public static boolean isPadding(char byteToCheck) {
        return byteToCheck == PAD_CHAR;
    }

    /**
     * 判断给定charcter是否在whitespace的范围内.
     *
     * @param charToCheck 要检查的char.
     * @return true                  如果字符是Whitespace Whitespace的范围
     */
    public static boolean isWhitespace(char charToCheck) {
        return charToCheck == ' ' || charToCheck == '\r' || charToCheck == '\n' || charToCheck == '\t';
    }
}
