/*
 * Builds a multipart/form-data request body from string fields once, in the constructor, and sends
 * it with post(), which can be called repeatedly with the same body. post opens an HTTP POST to
 * the stored URL, writes the body, and on status 200 decodes the reply as UTF-8 text through
 * readUtf8Char. The returned string is empty for other statuses and ends with the exception text
 * when anything fails.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class MultipartUploader 
{
	private byte[] body = null;

	private String url = null;

	public MultipartUploader(String url, Hashtable fields) throws IOException
	{
		this.url = url;

		// The same boundary literal is repeated in the Content-Type header in post(); the two must
		// stay equal or the server cannot split the parts.
		final String boundary = "----------V2ymHFg03ehbqgZCaKO6jy";
		
		String form = buildForm(boundary, fields);
		
		System.out.println(form);
		
		final String closing = new StringBuffer()
			.append("\r\n--").append(boundary).append("--\r\n").toString();

		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for(int i = 0; i < form.length(); i++){
			// Each char goes through ByteConverter.encodeChar rather than String.getBytes; the
			// closing delimiter below is plain ASCII, so getBytes is enough there.
			stream.write(ByteConverter.encodeChar(form.charAt(i)));
		}
		stream.write(closing.getBytes());
		
		body = stream.toByteArray();
		stream.close();
	}
	
	private static String buildForm(String boundary, Hashtable fields)
	{
		// The text opens with a delimiter line, and every field ends with another one; an empty
		// table yields just the opening line. Fields come out in Hashtable enumeration order, and
		// a key or value that is not a String throws ClassCastException.
		final StringBuffer buffer = new StringBuffer("--")
		.append(boundary).append("\r\n");

		Enumeration keys = fields.keys();
		while (keys.hasMoreElements())
		{
			final String name = (String) keys.nextElement();
			final String value = (String) fields.get(name);
			
			buffer.append("Content-Disposition: form-data; name=\"").append(name)
				.append("\"\r\n").append("\r\n")
				.append(value).append("\r\n")
				.append("--").append(boundary).append("\r\n");
		}

		return buffer.toString();
	}

	public final String post()
	{
		HttpConnection connection = null;
		DataOutputStream output = null;
		InputStream input = null;

		StringBuffer response = new StringBuffer();

		try
		{
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty(
					"Content-Length", 
					String.valueOf(body.length)
			);
			connection.setRequestProperty(
					"Content-Type", 
					new StringBuffer()
							.append("multipart/form-data; boundary=")
							.append("----------V2ymHFg03ehbqgZCaKO6jy")
							.toString()
			);
			
			// Пишем данные в поток отправки:
			output = connection.openDataOutputStream();
			output.write(body);
			output.close();
			output = null;
			
			// Проверяем код ответа сервера:
			if(connection.getResponseCode() == HttpConnection.HTTP_OK)
			{
				input = connection.openInputStream();
				
				// Читаем входной поток:
				int c;
				// Reading stops at end of stream or on a failed read. A malformed sequence throws
				// IOException, and the catch below appends its text to what was read so far.
				while ((c = readUtf8Char(input, true)) != -1)
				{
					response.append((char) c);
				}
			}
			else
			{
				System.out.println(new StringBuffer()
						.append("Response: ")
						.append(connection.getResponseCode())
						.append(", ")
						.append(connection.getResponseMessage())
						.toString());
			}
		}
		catch(Exception e)
		{
			response.append("\n");
			response.append(e.toString());
			e.printStackTrace();
		}
		finally
		{
			try
			{
			    if (input != null)
			    {
			    	input.close();
			    }
			    
			    if (connection != null)
				{
				    connection.close();
				}

			    // still open only when writing the request failed
			    if (output != null)
			    {
			    	output.close();
			    }
			}
			catch (Exception e)
			{
			    e.printStackTrace();
			}
		}
		return response.toString();
	}
	
    /**
     * Decodes one UTF-8 character of up to three bytes. Returns -1 at end of stream, when the
     * first read fails, or when a continuation byte reads as 255. Bytes below 0xC0 are returned as
     * they are.
     */
    private static int readUtf8Char(InputStream inputStream, boolean z) throws IOException 
    {
        final int first;

        try
        {
            first = inputStream.read();
        }
        catch (IOException unused)
        {
        	return -1;
        }

        if (first == -1)
        {
            return first;
        }
        
        int result = first;
        // (first | 192) == first holds when both top bits are set, i.e. first >= 0xC0, which
        // starts a multi-byte sequence; a missing second byte reads as -1 and fails the below-128
        // check.
        if ((first | 192) == result)
        {
            final int second = inputStream.read();
            
            if (second == 255)
            {
            	return -1;
            }
            
            if (second < 128)
            {
                throw new IOException("Bad UTF-8 Encoding encountered");
            }
            
            if ((result | 224) == result)
            {
                final int third = inputStream.read();
                
                if (third == 255)
                {
                	return -1;
                }
                
                if (third < 128) {
                	
                    throw new IOException("Bad UTF-8 Encoding encountered");
                }
                
                // Taken when the top three bits are set (first >= 0xE0); for example 0xE2 0x82
                // 0xAC gives (2 << 12) | (2 << 6) | 0x2C = 0x20AC.
                result = ((first & 15) << 12) | ((second & 63) << 6) | (third & 63);
            }
            
            else
            {
            	// Two-byte form: 0xD0 0x9F gives (0x10 << 6) | 0x1F = 0x41F.
            	result = ((first & 31) << 6) | (second & 63);
            }
        }
        return result;
    }
}
