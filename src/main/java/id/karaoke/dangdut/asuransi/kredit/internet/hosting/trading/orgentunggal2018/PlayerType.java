/*
 * STREAM is the only constant, so every value is STREAM.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * How podcast episodes are played: streamed from their URL.
 */
public enum PlayerType
{
	STREAM
}
