package org.solneren.iu.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * The ConfigTokenizer can be used to read simple
 * configuration files, by breaking the file into
 * "tokens". Besides whitespace, objects are
 * separated by double-slash line comments and
 * quotes. Double-quotes may be used to denote
 * "tokens" that contain whitespace or the
 * comment-indicator.
 *
 */
public class ConfigTokenizer
{
	Reader in;
	Hashtable macros = new Hashtable();
	StringBuffer nextToken = new StringBuffer(); 
	StringBuffer preIn = new StringBuffer();
	int preInSkip = 0;
	String configFileEncoding = "UTF-8";
	String whitespace = " \t\n\r"; // 0x20 0x9 0xA 0xD
	String eolChars = "\r\n"; // 0xD 0xA
	int commentChar = '/';
	int quoteChar = '\"';


	public ConfigTokenizer(InputStream stream)
	{
		// If the encoding is rejected, in stays null and next() always returns null.
		try {
			in = new InputStreamReader(stream, configFileEncoding);
		} catch (UnsupportedEncodingException e) { }
	}

	/**
	 * When this tokenizer encounters token found as 'macro',
	 * a clone of 'expansion' will be inserted into
	 * the input stream.
	 */
	public void defineMacroExpansion(String macro, String expansion)
	{
		macros.put(macro,    expansion );
	}

	private boolean isWhitespace(int character)
	{
		if (whitespace.indexOf(character) != -1)
			return true;
		else
			return false;
	}

	/**
	 * Returns null at end of input. Quoted tokens are returned with their quotes.
	 */
	public String next()
	{
		if (in == null) return null;

		while (true) {
			nextToken.setLength(0);
			int nextChar = nextCodePoint();
			if (nextChar == -1) return null;

			// skip initial whitespace
			while (isWhitespace(nextChar))
				if ((nextChar = nextCodePoint()) == -1) return null;

			// clear the insertion buffer
			preIn.delete(0, preInSkip);
			preInSkip = 0;

			if (nextChar == quoteChar) {
				nextToken.append((char) nextChar);
				nextChar = nextCodePoint();
				while (nextChar != quoteChar && nextChar != -1) {
					nextToken.append((char) nextChar);
					nextChar = nextCodePoint();
				}
				if (nextChar != -1) nextToken.append((char) nextChar);

				// macro expansion
				if (macros.get(nextToken.toString()) != null) {
					// The expansion goes back into the input and the loop restarts. It is
					// tokenized again, so it may hold several tokens or other macros.
					preIn.insert(preInSkip,    ((String)macros.get(nextToken.toString())));
					continue;
				}

				return nextToken.toString();
			}

			// A single '/' not followed by another starts an ordinary token. The character after
			// it is already read and continues that token.
			if (nextChar == commentChar) {
				nextToken.append((char) nextChar);
				nextChar = nextCodePoint();
				if (nextChar == commentChar) {
					// '//' comment, eat till end of line
					while (true) {
						if (eolChars.indexOf(nextChar)  != -1)
							break;
						if ((nextChar = nextCodePoint()) == -1)
							return null;
					}
					continue;
				}
			}

			// eat just one token
			while (nextChar != -1 && !isWhitespace(nextChar))
			{
				// Only whitespace or end of input ends a token, so a quote or '/' inside it does
				// not split it.
				nextToken.append((char) nextChar);
				nextChar = nextCodePoint();
			}

			// push back the char that isn't part of token
			if (nextChar != -1)  preIn.insert(preInSkip,    (char) nextChar);

			// macro expansion
			if (macros.get(nextToken.toString()) != null) {
				preIn.insert(preInSkip,    ((String)macros.get(nextToken.toString())));
				continue;
			}	

			return nextToken.toString();
		}
	}

	/**
	 * Serves pushed-back characters before reading the stream. The buffer is reset once drained. A
	 * read error reads the same as end of input.
	 */
	int nextCodePoint()
	{
		try {
			if (preIn.length() - preInSkip > 0) {
				int nextChar = preIn.charAt(preInSkip);
				preInSkip++;
				if (preIn.length() - preInSkip <= 0) {
					preIn.setLength(0);
					preInSkip = 0;
				}
				return nextChar;
			}

			return in.read();
		} catch (IOException e) {
			return -1;
		}
	}
}
