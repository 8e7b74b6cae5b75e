package unnamed;

public final class RsaCipher
{
	private RsaPadding engine;

	public final void init(boolean forEncryption, KeyParams param)
	{
		if (engine == null) {
			engine = new RsaPadding();
		}

		engine.init(forEncryption, param);
	}

	/**
	 * Runs encodeBlock, decryptBlock and decodeBlock in that order. init must be called first.
	 */
	public final byte[] process(byte[] in, int inOff, int inLen)
	{
		if (engine == null) {
			throw new IllegalStateException("RSA engine not initialised");
		}

		BigNum m = engine.encodeBlock(in, 0, inLen);

		BigNum c = engine.decryptBlock(m);

		return engine.decodeBlock(c);
	}
}
