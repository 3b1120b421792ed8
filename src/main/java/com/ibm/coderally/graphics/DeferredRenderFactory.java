/*
 * Writes renderables to a random-access file in a fixed field order. Each write returns a
 * DeferredRenderImpl holding the record's offset and length, which read later uses to seek and
 * decode that record. Every method is synchronized, so the shared file pointer cannot move between
 * a seek and its write or read. After close, create and read both return null.
 */
package com.ibm.coderally.graphics;

import com.ibm.coderally.geo.Point;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Keeps saved renderables in a file instead of memory, so that long races keep every frame.
 */
public class DeferredRenderFactory {
	private final RandomAccessFile file;
	private boolean closed = false;

	public DeferredRenderFactory(File file) throws FileNotFoundException {
		this.file = new RandomAccessFile(file, "rw");
	}

	/** Appends the renderable to the file; null once the factory is closed. */
	public synchronized DeferredRenderImpl createDeferredRenderImpl(RenderableImpl ri) {
		if (closed) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The field order here must match read exactly, because records carry no field names.
			out.writeInt(ri.id);
			out.writeDouble(ri.x);
			out.writeDouble(ri.y);
			out.writeDouble(ri.rotation);
			writeString(out, ri.imageURL);
			out.writeFloat(ri.opacity);
			out.writeFloat(ri.trackScale);
			out.writeInt(ri.damage);
			writeString(out, ri.username);
			// Each record is appended at the current end of the file, and that offset becomes its
			// address.
			long offset = file.length();
			file.seek(offset);
			file.write(bytes.toByteArray());
			// The stored length tells read how many bytes to fetch for this record.
			return new DeferredRenderImpl(offset, bytes.size());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	synchronized RenderableImpl read(DeferredRenderImpl deferred) {
		if (closed) {
			return null;
		}
		try {
			byte[] bytes = new byte[deferred.getLength()];
			file.seek(deferred.getOffset());
			file.readFully(bytes);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			int id = in.readInt();
			// Java evaluates arguments left to right, so x is read before y, as they were written.
			Point position = new Point(in.readDouble(), in.readDouble());
			double rotation = in.readDouble();
			String imageURL = readString(in);
			// The two floats are consumed as opacity and then track scale, in write order.
			RenderableImpl ri = new RenderableImpl(id, position, rotation, imageURL, in.readFloat(), in.readFloat());
			ri.setDamage(in.readInt());
			ri.setUsername(readString(in));
			return ri;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		// A flag comes before each string because writeUTF cannot write null. writeUTF also fails
		// on strings longer than 65535 encoded bytes.
		out.writeBoolean(s != null);
		if (s != null) {
			out.writeUTF(s);
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	public synchronized void close() throws IOException {
		// The flag is set before the file closes, so later calls return null instead of touching a
		// closed file.
		closed = true;
		file.close();
	}
}
