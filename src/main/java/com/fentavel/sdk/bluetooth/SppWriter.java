/*
 * Turns hex strings into bytes and writes them to one output stream, splitting anything over 128
 * bytes into 128-byte chunks with a 10 ms pause after each full chunk. open and close set the flag
 * that isOpen reports, and close also closes and drops the stream. Any conversion or write error
 * makes write return false instead of throwing.
 */
package com.fentavel.sdk.bluetooth;

import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;

class SppWriter {
	private OutputStream out;
	private boolean open = false;
	private int bufferLength = 128;

	public SppWriter(OutputStream out) {
		this.out = out;
	}

	public void open() {
		this.open = true;
	}

	/**
	 * 数据发送函数
	 * @param str 十六进制数据
	 * @return false when the stream failed
	 */
	public boolean write(String str) {
		LogUtils.d("SPP send ==>", str);
		try {
			byte[] data = StringUtils.convertHexToBytes(str);
			int length = data.length;
			if (length <= bufferLength) {// 数据长度小于一包长度[128]，直接发送
				out.write(data);
			} else {// 数据长度大于一包长度[128]，进行分包发送
				// Example: 300 bytes go out as two 128-byte chunks, each followed by a 10 ms
				// sleep, and then a 44-byte remainder.
				byte[] sendData = new byte[bufferLength];
				// 发送完整的包
				for (int i = 0; i < length / bufferLength; i++) {
					System.arraycopy(data, i * bufferLength, sendData, 0, bufferLength);
					out.write(sendData);
					Thread.sleep(10);
				}
				//判断是否有剩余包，有则发送
				if (length % bufferLength != 0) {
					byte[] remainByte = new byte[length % bufferLength];
					System.arraycopy(data, (length / bufferLength) * bufferLength, remainByte, 0, length % bufferLength);
					out.write(remainByte);
				}
			}
		} catch (Exception e) {
			// The failure reaches the caller: send() returns false.
			System.out.println("Write data fail! " + e.getMessage());
			return false;
		}
		return true;
	}

	public void close() {
		open = false;
		try {
			out.close();
		} catch (IOException e) {
		}
		// With out null, a later write throws inside its try and returns false.
		out = null;
	}

	public boolean isOpen() {
		return open;
	}

}
