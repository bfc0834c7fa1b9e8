/*
 * Produces a random lowercase hexadecimal string of 1 to 128 characters by joining dashless random
 * UUIDs.
 */
package com.quadador.openapi.utils;

public class UUID {
    private static int STANDARD_UUID_LEN = 32;

    /**
     * 生成标准uuid，由于UUID 能生成的长度固定是32个字符，所以根据传入的长度，循环生成UUID。
     */
    public static String uuid(int length) {
        if (length <= 0 || length > 128) {
            throw new IllegalArgumentException("length must be in [1, 128]");
        }
        StringBuilder sb = new StringBuilder();
        int len = length/STANDARD_UUID_LEN;
        // Example: length 40 gives len 1 and last 8, so one full UUID plus 8 more characters.
        int last = length - len*STANDARD_UUID_LEN;
        for(int i = 0; i<len; i++){
            sb.append(java.util.UUID.randomUUID().toString().toLowerCase().replace("-", ""));
        }
        // substring keeps only the final last characters; when last is 0 it appends nothing.
        sb.append(java.util.UUID.randomUUID().toString().toLowerCase().replace("-", "").substring(STANDARD_UUID_LEN-last));
        return sb.toString();
    }

    public static void main(String[] args) {
        System.out.println(uuid(32));
    }

}
