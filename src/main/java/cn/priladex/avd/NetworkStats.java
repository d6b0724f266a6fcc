/*
 * Value holders for traffic statistics. The base class holds receive and send rates and three loss
 * percentages. MediaStats adds media type, codec, audio levels and frame size and rate. RoomStats
 * adds local and remote addresses, transport type and available bandwidth. Subclass constructors
 * turn null strings into "". Each subclass toString prints its own fields first and then appends
 * the base text.
 */
package cn.priladex.avd;

@Keep
public class NetworkStats {

	protected int bps_received;
	protected int bps_sent;
	protected int lostpercent;
	protected int lostpercent_received;
	protected int lostpercent_sent;

	protected NetworkStats(int bps_received, int bps_sent, int lostpercent, int lostpercent_received, int lostpercent_sent) {
		this.bps_received = bps_received;
		this.bps_sent = bps_sent;
		this.lostpercent = lostpercent;
		this.lostpercent_received = lostpercent_received;
		this.lostpercent_sent = lostpercent_sent;
	}

	public int getBps_received() { return this.bps_received;}
	public int getBps_sent() { return this.bps_sent;}
	public int getLostpercent() { return this.lostpercent;}
	public int getLostpercent_received() { return this.lostpercent_received;}
	public int getLostpercent_sent() { return this.lostpercent_sent;}

	public  @Override String toString() {
		StringBuilder sb = new StringBuilder();
		// Inserting at 0 into an empty builder is the same as appending. The base text starts with
		// a space, so when appended after subclass text it reads like "...,send=5 Net:
		// bps_received=...".
		sb.insert(0, " Net: bps_received="); sb.append(this.bps_received);
		sb.append(",bps_sent="); sb.append(this.bps_sent);
		sb.append(",lostpercent="); sb.append(this.lostpercent);
		sb.append(",lostpercent_received= "); sb.append(this.lostpercent_received);
		sb.append(",lostpercent_sent="); sb.append(this.lostpercent_sent);
		return sb.toString();
	}

	@Keep
	public static class MediaStats extends NetworkStats {
		protected String media_type;
		protected String codec_name;
		protected int audio_input_level;
		protected int audio_output_level;
		protected int frame_width;
		protected int frame_height;
		protected int frame_rate;

		/**
		 * Public, unlike the protected base constructor, so these two stats types can be built
		 * directly.
		 */
		public MediaStats(int bps_received, int bps_sent, int lostpercent, int lostpercent_received, int lostpercent_sent,
						   String media_type, String codec_name, int audio_input_level, int audio_output_level, int frame_width,
						   int frame_height, int frame_rate) {
			super(bps_received, bps_sent, lostpercent, lostpercent_received, lostpercent_sent);
			// Null becomes "" here, so the equals call in toString never runs on null.
			this.media_type = null == media_type ? "" :media_type;
			this.codec_name = null == codec_name ? "" : codec_name;
			this.audio_input_level = audio_input_level;this.audio_output_level=audio_output_level;
			this.frame_width = frame_width;
			this.frame_height = frame_height; this.frame_rate= frame_rate;
		}

		public String getMedia_type() { return this.media_type;}
		public String getCodec_name() { return this.codec_name;}
		public int getFrame_width() { return this.frame_width;}
		public int getFrame_height() { return this.frame_height;}
		public int getFrame_rate() { return this.frame_rate;}
		public int getAudio_input_level() { return this.audio_input_level;}
		public int getAudio_output_level() { return this.audio_output_level;}

		public  @Override String toString() {
			StringBuilder sb = new StringBuilder();
			sb.insert(0, "MediaStats: media_type=");sb.append(this.media_type);
			sb.append(",codec="); sb.append(this.codec_name);
			// Only the exact, case-sensitive "audio" prints the input and output levels. Any other
			// value, including "", prints width, height and fps instead.
			if(this.media_type.equals("audio")) {
				sb.append(",input="); sb.append(this.audio_input_level);
				sb.append(",output="); sb.append(this.audio_output_level);
			} else {
				sb.append(",width=");sb.append(this.frame_width);sb.append(",height=");sb.append(this.frame_height);
				sb.append(",fps="); sb.append(this.frame_rate);
			}

			// The base counters are appended last, after the media-specific part.
			sb.append(super.toString());
			return sb.toString();
		}
	}

	@Keep
	public static class RoomStats extends NetworkStats {
		protected String local_address;
		protected String remote_address;
		protected String transport_type;
		protected int available_receive_bandwidth;
		protected int available_send_bandwidth;

		public RoomStats(int bps_received, int bps_sent, int lostpercent, int lostpercent_received, int lostpercent_sent,
						  String local_address, String remote_address, String transport_type, int available_receive_bandwidth,
						  int available_send_bandwidth) {
			super(bps_received, bps_sent, lostpercent, lostpercent_received, lostpercent_sent);

			// Null addresses and transport become "", so the getters and toString never yield null
			// for them.
			this.local_address = null == local_address ? "" : local_address;
			this.remote_address = null == remote_address ? "" : remote_address;
			this.transport_type = null == transport_type ? "" :transport_type;
			this.available_receive_bandwidth = available_receive_bandwidth;
			this.available_send_bandwidth = available_send_bandwidth;

		}

		public String getLocal_address() { return this.local_address;}
		public String getremote_address() { return this.remote_address;}
		public String getTransport_type() { return this.transport_type;}
		public int getAvailable_receive_bandwidth() { return this.available_receive_bandwidth;}
		public int getAvailable_send_bandwidth() { return this.available_send_bandwidth;}

		public  @Override String toString() {
			StringBuilder sb = new StringBuilder();
			sb.insert(0, "RoomStats: address local=");sb.append(this.local_address);sb.append(",remote=");sb.append(this.remote_address);
			sb.append(",type=");sb.append(this.transport_type);
			sb.append(",available receive="); sb.append(this.available_receive_bandwidth);
			sb.append(",send="); sb.append(this.available_send_bandwidth);

			// As in MediaStats, the base counters follow the room-specific fields.
			sb.append(super.toString());
			return sb.toString();
		}

	}
}
