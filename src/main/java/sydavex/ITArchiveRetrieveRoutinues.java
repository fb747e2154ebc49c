package sydavex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * This class compresses and decompresses archive data.
 * 
 */
public class ITArchiveRetrieveRoutinues {

	/**
	 * Standard Constructor.
	 */
	public ITArchiveRetrieveRoutinues() {
		super();

	}

	/**
	 * Compress the archive data with Deflater at best compression.
	 * Returns null if the output stream cannot be closed.
	 */
	public byte[] compressArchiveData(byte[] inData) {
		Deflater compresser = new Deflater();

		/* Compress the bytes */
		compresser.setLevel(Deflater.BEST_COMPRESSION);
		compresser.setInput(inData);
		// finish() must come before the loop; without it finished() never turns true and the loop
		// does not end.
		compresser.finish();

		/* Use ouput string to hold compress contents. */
		ByteArrayOutputStream bos = new ByteArrayOutputStream(inData.length);
		
		byte[] compressedBuffer = new byte[1024];
		// Drains the compressed output in 1024-byte chunks until the deflater reports all input
		// written.
		while (!compresser.finished()) {
			
			int count = compresser.deflate(compressedBuffer);
			bos.write(compressedBuffer, 0, count);
		}
		compresser.end();
			
		try {
			bos.close();
		} catch (Exception e) {
			return null;
		}

		return bos.toByteArray();
	}

	/**
	 * Decompress archive data produced by compressArchiveData.
	 * Returns null if the data is not valid compressed data, is cut short or needs a preset
	 * dictionary.
	 */
	public byte[] decompressArchive(byte[] inData) {
		Inflater decompresser = new Inflater();

		// The default Inflater expects the zlib-wrapped format that a default Deflater produces,
		// so the two methods must keep matching settings.
		decompresser.setInput(inData);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(inData.length);
		
		byte[] decompressedBuffer = new byte[1024];
		while (!decompresser.finished()) {
			try {
				// Corrupt input raises DataFormatException here, and the method returns null.
				int count = decompresser.inflate(decompressedBuffer);
				// With no output and no more input (or a dictionary wanted), inflate would return 0
				// on every pass, so the data cannot finish.
				if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
					decompresser.end();
					return null;
				}
				bos.write(decompressedBuffer, 0, count);
			} catch (DataFormatException e) {
				decompresser.end();
				return null;
			}
		}
		decompresser.end();
		
		try {
			bos.close();
		} catch (IOException e) {
			return null;
		}
		
		return bos.toByteArray();
	}

}
