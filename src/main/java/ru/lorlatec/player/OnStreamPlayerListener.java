package ru.lorlatec.player;

/**
 * Интерфейс, который должен быть реализован в каждом классе,
 * претендующем на получение событий из StreamPlayerService
 * класса StreamPlayerController.
 */
public interface OnStreamPlayerListener {
	
	// Начало воспроизведения потока.
	public void onPlayerStarted(StreamPlayerData streamPlayerData);
	 
	// Пауза воспроизведения потока.
	public void onPlayerPaused(StreamPlayerData streamPlayerData);
	 
	// Закрытие сервиса.
	public void onPlayerClosing();
	
}
