package unnamed;

import java.math.BigInteger;

public final class RsaCipher
{
	private RsaEngine engine;

	public final void init(boolean forEncryption, KeyParams param)
	{
		if (engine == null) {
			engine = new RsaEngine();
		}

		engine.init(forEncryption, param);
	}

	/**
	 * Runs encodeBlock, processBlock and decodeBlock in that order. init must be called first.
	 */
	public final byte[] process(byte[] in, int inOff, int inLen)
	{
		if (engine == null) {
			throw new IllegalStateException("RSA engine not initialised");
		}

		BigInteger m = engine.encodeBlock(in, 0, inLen);

		BigInteger c = engine.processBlock(m);

		return engine.decodeBlock(c);
	}
}
