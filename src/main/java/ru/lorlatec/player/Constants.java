/*
 * Shared constants for the player. They include intent extra keys, the station's feed, page and
 * stream addresses, and contact numbers. They also include preference keys for button icon ids,
 * broadcast actions (commands for the playback service and the state signals it sends), and the
 * two stream type markers used to decide whether seeking is allowed.
 */
package ru.lorlatec.player;

public class Constants {

	// Ключи для передачи данных через Intent.
	public static final String	STREAM_URL = "stream_url",
								STREAM_TYPE = "stream_type",
								STREAM_TITLE = "stream_title",
								RSS_CHANNEL_URL = "rss_channel_url",
								STREAM_INDEX = "stream_index",
								STREAM_SPEED = "stream_speed";
	
	// URL Интернет портала радиостанции.
	public static final String lorlaTecURL = "http://www.broadcaster.example/";
	
	// URL сервера синхронизации системного времени.
	public static final String timeServerURL = "http://www.time100.ru";
	
	// URL потоков радиостанции.
	public static final String STREAM_32 = "http://radio.broadcaster.example:8040/radio";
	public static final String STREAM_64 = "http://radio.broadcaster.example:8000/radio";
	public static final String STREAM_96 = "http://radio.broadcaster.example:8010/radio";
	public static final String STREAM_128 = "http://radio.broadcaster.example:8000/radio";
	public static final int DEFAULT_STREAM_SPEED = 1;

	/**
	 * ArchiveFragment puts this feed first in its list, ahead of the scraped links.
	 */
	public static final String archiveRssChannel = "http://www.broadcaster.example/rss/archiv.xml";
	/**
	 * The HTML page ArchiveFragment downloads to collect feed links.
	 */
	public static final String allRssChannels = "http://www.broadcaster.example/1392385495078565.html";

	// Номера телефонов радиостанции.
	public static final String moscowPhoneNumber = "tel:+70000000001";
	public static final String callPhoneNumber = "tel:+70000000002";
	public static final String smsPhoneNumber = "sms:+70000000004";
	public static final String LORLATEC_MOSCOW_PHONE	= "+70000000001";
	public static final String LORLATEC_FREE_PHONE		= "+70000000002";
	public static final String LORLATEC_SMS_PHONE		= "+70000000003";
	public static final String LORLATEC_SKYPE			= "skype-user-placeholder";
	
	// Имена ключей для хранения в preferences пунктов конфигурации проекта
	public static final String RES_ID_NEXT = "res_id_next",
							   RES_ID_BACK = "res_id_back",
							   RES_ID_STOP = "res_id_stop",
							   RES_ID_PAUSE = "res_id_pause",
							   RES_ID_PLAY = "res_id_play";
	
	// Постоянные для управления воспроизведением потоков.
	public static final String ACTION_STOP_SERVICE				= "ru.lorlatec.player.stop_stream_service";
	/**
	 * Broadcast actions work by exact string match, so a changed value must be matched everywhere
	 * it is sent or received.
	 */
	public static final String ACTION_START_SERVICE				= "ru.lorlatec.player.start_stream_service";
	public static final String ACTION_PAUSE_SERVICE				= "ru.lorlatec.player.pause_stream_service";
	public static final String ACTION_SEEK_BACK					= "ru.lorlatec.player.seek_back";
	public static final String ACTION_SEEK_FORWARD				= "ru.lorlatec.player.seek_forward";

	// Сигналы плеера.
	public static final String ACTION_SERVICE_HAS_BEEN_STARTED	= "ru.lorlatec.player.stream_service_has_been_started";
	public static final String ACTION_SERVICE_HAS_BEEN_PAUSED	= "ru.lorlatec.player.stream_service_has_been_paused";
	public static final String ACTION_SERVICE_IS_CLOSING		= "ru.lorlatec.player.stream_service_is_closing";
	/**
	 * ChannelReaderActivity sends this on every resume, after registering its player controller.
	 */
	public static final String ACTION_IS_SERVICE_STARTED		= "ru.lorlatec.player.is_stream_service_started";
	
	// Постоянные для передачи параметров расширенных свойств потока.
	public static final String	TYPE_FILE	= "type_file",
								TYPE_STREAM	= "type_stream";
}
