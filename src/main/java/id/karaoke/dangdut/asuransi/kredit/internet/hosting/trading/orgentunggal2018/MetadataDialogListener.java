/*
 * Relays a StreamInfoTask result to its Audio280393 owner: metadata goes to showTrackInfo together
 * with the item it was requested for, and some error codes record the failing URL.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class MetadataDialogListener implements StreamInfoTask.DialogListener
{
	final Audio280393 owner;
	final AudioItem item;

	MetadataDialogListener(final Audio280393 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(final StreamMetadata streamMetadata)
	{
		owner.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(final String url, final int result)
	{
		// Codes -3 and -1 store the URL in owner.lastBadHtml; all other codes are ignored.
		switch (result)
		{
			case -3:
			case -1:
				owner.lastBadHtml = url;
				break;

			default:
				/* Do nothing this time. */
				break;
		}
	}
}
