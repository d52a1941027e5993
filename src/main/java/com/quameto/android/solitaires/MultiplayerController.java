/*
 * Keeps one process-wide Socket.IO connection to the multiplayer server and a MultiplayData model
 * restored from disk, turning server events into model updates and local broadcasts. createSocket
 * registers the handlers for game start, state updates, avatars, game finish and connection
 * changes. Each handler updates the model, posts saveState to the main thread and sends a
 * "MultiplayerModelData.changed" intent whose "event" extra names the change. Outgoing moves are
 * numbered and stored in the model's history, then emitted at once only while connected and no
 * history send is running. resumeMultiplayGame reconnects with the stored peer id and replays the
 * moves the server has not yet received.
 */
package com.quameto.android.solitaires;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.quameto.android.solitaire.klondike.R;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.Transport;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiplayerController {

	/**
	 * Built on the first getInstance call; the constructor reads the application context, so
	 * CardGameApplication must already be set up by then.
	 */
	private static MultiplayerController instance = null;
	
	private Socket socket = null;

	private MultiplayData model;

	private Handler handler;
	private String appDataPath;

	public static MultiplayerController getInstance() {
		if (instance == null) {
			instance = new MultiplayerController();
		}
		return instance;
	}

	/**
	 * Listens on the same action that broadcastMessage sends, so it also hears this class's own
	 * events; only "game Local Avatar Changed" triggers sending the avatar.
	 */
	private final BroadcastReceiver modelChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String event = intent
					.getStringExtra("event");
			if ("game Local Avatar Changed".equals(event)) {
				sendLocalAvatar();
			}
		}
	};

	private MultiplayerController() {
		init();
		// The model may already be loaded here, because createSocket's error path calls getModel,
		// which loads it.
		if (model == null)
			initModel();
	}
	/**
	 * Builds TLS from the platform default trust managers, using the first one as the X509 manager
	 * for OkHttp, then installs that client as the Socket.IO default factories before creating the
	 * socket and registering its handlers.
	 */
	private void createSocket() {
		try {
			SSLContext sslContext = null;
			X509TrustManager x509TrustManager = null;
			try {
				// platform default trust store
				TrustManagerFactory trustManagerFactory = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init((KeyStore) null);
				TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
				x509TrustManager = (X509TrustManager) trustManagers[0];
				sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, trustManagers, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			SSLSocketFactory socketFactory = sslContext.getSocketFactory();
			IO.Options opts = new IO.Options();
			opts.forceNew = true;

			OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
			// The verifier ignores the host name it is given and checks the session's certificate
			// against the fixed server host name instead.
			okHttpClientBuilder.hostnameVerifier((s, sslSession) -> HttpsURLConnection.getDefaultHostnameVerifier().verify("multiplayer.example", sslSession));
			okHttpClientBuilder.sslSocketFactory(socketFactory, x509TrustManager);
			OkHttpClient okHttpClient = okHttpClientBuilder.build();

			IO.setDefaultOkHttpWebSocketFactory(okHttpClient);
			IO.setDefaultOkHttpCallFactory(okHttpClient);

			Transport.Options options = new IO.Options();
			options.callFactory = okHttpClient;
			options.webSocketFactory = okHttpClient;


			// The "multiplayer.server" setting points runs and tests at a server on this machine.
			socket = IO.socket(System.getProperty("multiplayer.server", "https://multiplayer.example:8090/"));

		} catch (
				URISyntaxException | ExceptionInInitializerError e1) {
			// After a bad URI the socket stays null, so the model is marked disconnected,
			// listeners are told, and handler registration below is skipped.
			e1.printStackTrace();
			getModel().setConnected(false);
			broadcastMessage("Connection Status Changed");
		}
		if (socket == null)
			return;
		// Rating, alias and time fields are each optional, and a missing one keeps the model's
		// value; only DealPreset decides the outcome. With it the model enters state 102, is
		// saved, and "game Started" carries the preset as the long parameter; without it the game
		// is reported as finished abnormally.
		socket.on("JMultiplayServerMessageGameStart", args -> {
			JSONObject data = (JSONObject) args[0];
			try {
				model.setLocalPlayerRating(data.getInt("PlayerRating"));
			} catch (JSONException ignored) {
			}
			try {
				model.setRemotePlayerRating(data.getInt("OpponentRating"));
			} catch (JSONException ignored) {
			}
			String remoteName = null;
			try {
				remoteName = data.getString("OpponentAlias");
			} catch (JSONException ignored) {
			}
			// A missing or empty alias shows the localized anonymous name instead.
			if (remoteName == null || remoteName.isEmpty()) {
				remoteName = CardGameApplication.getAppContext().getString(
						R.string.anonymous);
			}
			model.setRemotePlayerNick(remoteName);
			try {
				model.setTimePerMove(data.getInt("TimePerMove"));
			} catch (JSONException ignored) {
			}
			try {
				long dealPreset = data.getLong("DealPreset");
				model.setPresetNumber(dealPreset);
                model.setCurrentGameState(102);
                saveState();
                broadcastMessage("game Started", dealPreset);
				// Sent after the state is set to 102, because sendLocalAvatar does nothing in any
				// other state.
				sendLocalAvatar();
            } catch (JSONException e) {
				broadcastMessage("game Finished Abnormal");
            }
			
		});
		// Points, opponent home decks and timers are each optional; the timers are synchronized
		// only when both the player and opponent seconds are present.
		socket.on("JMultiplayServerMessageUpdateState", args -> {
            JSONObject data = (JSONObject) args[0];
            printSocketID(socket);
            try {
                model.setRemotePlayerScores(data.getInt("OpponentPoints"));
            } catch (JSONException ignored) {
            }
            try {
                model.setContestantCards(data.getJSONArray("OpponentHomeDecks"));
            } catch (JSONException ignored) {
            }
            try {
                model.synchronizeTimers(data.getInt("PlayerSecondsLeft"), data.getInt("OpponentSecondsLeft"));
            } catch (JSONException ignored) {
            }
            saveState();
            broadcastMessage("game State Changed");
        });

		// The avatar is fetched in the background into avatar.jpg under the app data directory,
		// and the download task decodes it when finished.
		socket.on("JMultiplayServerMessageSetAvatar", args -> {
			JSONObject data = (JSONObject) args[0];
			try {
				String url = data.getString("AvatarURL");
				new QuietDownload(appDataPath).execute(url);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});
		socket.on("JMultiplayServerMessageGameFinish", this::storeFinishDetails);
		// The disconnect and error handlers broadcast only when the connected flag actually flips,
		// so repeated events cause no duplicate notifications.
		socket.on("disconnect", args -> {
			if (model.getConnected()) {
				model.setConnected(false);
				broadcastMessage("Connection Status Changed");
			}
		});
		socket.on("reconnect", args -> {
			// The resume runs before the flag is set to true, because resumeMultiplayGame returns
			// early while the model reports a connection.
			if (!model.getConnected() && model.getCurrentGameState() == 102) {
				resumeMultiplayGame();
			}
			model.setConnected(true);
			broadcastMessage("Connection Status Changed");
		});
		socket.on("reconnect_error", args -> {
			if (model.getConnected()) {
				model.setConnected(false);
				broadcastMessage("Connection Status Changed");
			}
		});
		socket.on(Socket.EVENT_CONNECT, args -> {
			if (!model.getConnected()) {
				model.setConnected(true);
				broadcastMessage("Connection Status Changed");
			}
		});
	}
	/**
	 * Shared by the server's finish event and a resume acknowledgement with status "GameFinished".
	 * Each field is optional, but the state is always set to GAME_FINISHED and saved.
	 */
	private void storeFinishDetails(Object... args) {
		JSONObject data = (JSONObject) args[0];
		try {
			model.setLocalPlayerRating(data.getInt("PlayerRating"));
		} catch (JSONException ignored) {
		}
		try {
			model.setLocalPlayerRatingDelta(data.getInt("PlayerRatingDelta"));
		} catch (JSONException ignored) {
		}
		try {
			model.setRemotePlayerRating(data.getInt("OpponentRating"));
		} catch (JSONException ignored) {
		}
		try {
			model.setRemotePlayerScores(data.getInt("OpponentPoints"));
		} catch (JSONException ignored) {
		}
		try {
			model.setRemotePlayerRatingDelta(data.getInt("OpponentRatingDelta"));
		} catch (JSONException ignored) {
		}
		try {
			model.setGameResult(data.getString("GameResult"));
		} catch (JSONException ignored) {
		}
		try {
			model.setResultDetails(data.getString("ResultDetails"));
		} catch (JSONException ignored) {
		}

		model.setCurrentGameState(MultiplayData.GAME_FINISHED);
		saveState();
		broadcastMessage("game Finished Normal");
	}
	private void printSocketID(Socket socket) {
		if (socket != null)
			socket.id();
	}
	/**
	 * Clears the socket field, so a later resumeMultiplayGame builds a new socket.
	 */
	public void disconnect() {
		if (socket == null)
			return;
		socket.disconnect();
		socket.close();
		socket = null;
		try {
			CardGameApplication.getLbm().unregisterReceiver(modelChangeReceiver);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * The data path and main-thread handler are set before createSocket, because the avatar
	 * handler uses appDataPath and saveState posts to handler.
	 */
	private void init() {
		appDataPath = CardGameApplication.getAppContext().getApplicationInfo().dataDir;
		handler =  new Handler(Looper.getMainLooper());
		
		CardGameApplication.getLbm().registerReceiver(modelChangeReceiver,
				new IntentFilter("com.quameto.solitaires.MultiplayerModelData.changed"));
		createSocket();
	}

	/**
	 * Only acts in state 102. When disconnected it first starts a resume, which completes
	 * asynchronously, and then emits Resign or ClaimVictory.
	 */
	public void sendGameFinish(boolean isResigned) {
		if (model.getCurrentGameState() != 102)
			return;
		if (!model.getConnected())
			resumeMultiplayGame();
		JSONObject data = new JSONObject();
		try {
			data.put("PlayerRequest", isResigned ? "Resign" : "ClaimVictory");
			socket.emit("JMultiplayClientMessageGameFinish", data);
			printSocketID(socket);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An undo is numbered like a move: with move number 7 it is stored as move 8 carrying
	 * UndoCount. When it can't be emitted now, it waits in the history for sendDelayedMoves.
	 */
	public void sendUndoMove(int moves) {
		if (model.getCurrentGameState() != 102) {
			return;
		}
		model.setMoveNumber(model.getMoveNumber() + 1);
		JSONObject data = new JSONObject();
		try {
			data.put("MoveNumber", model.getMoveNumber());
			data.put("UndoCount", moves);
			data.put("Type", "JMultiplayClientMessageGameUndoMoves");
			model.addMoveToHistory(data);
			printSocketID(socket);
			if (model.getConnected() && !model.getHistorySendingProcess())
				emitMove(model.getMoveNumber());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		broadcastMessage("game State Changed");
	}

	public void sendMove(ByteBuffer serializedData) {
		if (model.getCurrentGameState() != 102) {
			return;
		}
		model.setMoveNumber(model.getMoveNumber() + 1);
		JSONObject data = new JSONObject();
		try {
			// The whole backing array is encoded, URL-safe and without line breaks, whatever the
			// buffer's position or limit.
			String base64EncodedData = Base64.encodeToString(
					serializedData.array(), Base64.NO_WRAP | Base64.URL_SAFE);
			data.put("MoveNumber", model.getMoveNumber());
			data.put("PlayerMoves", base64EncodedData);
			data.put("Type", "JMultiplayClientMessageGameMoves");
			model.addMoveToHistory(data);
			printSocketID(socket);
			if (model.getConnected() && !model.getHistorySendingProcess())
				emitMove(model.getMoveNumber());
		} catch (Exception e) {
			e.printStackTrace();
		}
		broadcastMessage("game User Move");
	}

	/**
	 * A number missing from the history emits nothing and leaves the last sent number unchanged.
	 * Otherwise the entry's Type field becomes the event name, and the sent number is recorded and
	 * saved.
	 */
	private void emitMove(int moveNumber) {
		JSONObject moveData = model.getMoveFromHistory(moveNumber);
		if (moveData == null)
			return;
		String moveName = "";
		try {
			moveName = moveData.getString("Type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		printSocketID(socket);
		socket.emit(moveName, moveData);
		model.setlastSentMoveNumber(moveNumber);
		saveState();
	}

	/**
	 * Replays from the last sent number plus one until it reaches the current move number: with
	 * last sent 5 and move number 8, moves 6, 7 and 8 are emitted.
	 */
	private void sendDelayedMoves() {
		while (true) {
			emitMove(model.getlastSentMoveNumber() + 1);
			if (model.getlastSentMoveNumber() == model.getMoveNumber())
				break;
		}
	}

	/**
	 * The JPEG compression and encoding run on a new thread, at quality 100, and are skipped
	 * outside state 102 or without a local avatar.
	 */
	private void sendLocalAvatar() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				if (model.getCurrentGameState() != 102)
					return;
				if (model.getLocalPlayerAvatar() == null)
					return;
				if (!model.getConnected())
					resumeMultiplayGame();
				JSONObject data = new JSONObject();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				model.getLocalPlayerAvatar().compress(Bitmap.CompressFormat.JPEG,
						100, stream);
				byte[] avatarBuffer = stream.toByteArray();
				try {
					data.put("AvatarJPEG",
							Base64.encodeToString(avatarBuffer, Base64.NO_WRAP | Base64.URL_SAFE));
					socket.emit("JMultiplayClientMessageSetAvatar", data);
					printSocketID(socket);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	public void resumeMultiplayGame() {
		if (model.getConnected())
			return;
		// Without a stored peer id, or outside state 102, there is nothing to resume, so the model
		// resets to INITIALISING and the game is reported as finished abnormally.
		if (model.getPeerId() == null || model.getPeerId().isEmpty()
				|| model.getCurrentGameState() != 102) {
			model.setCurrentGameState(MultiplayData.INITIALISING);
			broadcastMessage("game Finished Abnormal");
			return;
		}
		if (socket == null) 
			createSocket();
		socket.connect();
		JSONObject data = new JSONObject();
		try {
			data.put("PeerID", model.getPeerId());
			printSocketID(socket);
			socket.emit("JMultiplayClientMessageResume", data, (Ack) args -> {
				int status = 0; // OK
				JSONObject data1 = (JSONObject) args[0];
				try {
					if (data1.has("ExpectedMoveNumber"))
						model.setlastSentMoveNumber(data1.getInt("ExpectedMoveNumber") - 1);
					String strStatus = data1.getString("Status");
					// Server status strings map to local codes: NoPeer 3, GameFinished 4, OK 0,
					// InvalidParam 1, InvalidState 2, and any other string -1.
					switch (strStatus) {
						case "NoPeer":
							status = 3;
							break;
						case "GameFinished":
							status = 4;
							break;
						case "OK":
							status = 0;
							break;
						case "InvalidParam":
							status = 1;
							break;
						case "InvalidState":
							status = 2;
							break;
						default:
							// UNKNOWN
							status = -1;
							break;
					}
					switch (status) {
						case 0: // OK
							model.setCurrentGameState(102);
							sendDelayedMoves();
							broadcastMessage("game State Changed");
							break;
						case 4:
							storeFinishDetails(args);
							break;
						case 3:
							model.setCurrentGameState(MultiplayData.INITIALISING);
							broadcastMessage("game Finished Abnormal");
							break;
						// InvalidParam and InvalidState leave the model's state unchanged.
						case 1:
						case 2: 
							break;
						// An unknown status reports an abnormal finish but does not change the
						// game state.
						default:
							broadcastMessage("game Finished Abnormal");
							break;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// Runs even when parsing the acknowledgement failed, so any fields set before the
				// failure are saved.
				saveState();
			});
		} catch (JSONException e) {
			e.printStackTrace();
			broadcastMessage("game Finished Abnormal");
		}
	}

	/**
	 * Reads the file QuietDownload writes; a missing or undecodable file keeps the previous remote
	 * avatar and sends no broadcast.
	 */
	private void decodeRemoteAvatar() {
		File file = new File(appDataPath + "/" + "avatar.jpg");
		if (!file.exists()) {
			return;
		}
		Bitmap avatarBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (avatarBitmap == null) {
			return;
		}
		model.setRemoteAvatar(avatarBitmap);
		broadcastMessage("game Remote Avatar Changed");
	}

    public MultiplayData getModel() {
		if(model == null){
			initModel();
		}
        return model;
    }

	/**
	 * The model comes from model.ser, or is new when none is saved; pending moves are restored
	 * from moves.ser before the avatars are loaded.
	 */
	private void initModel() {
		model = loadModelState();
		decodeRemoteAvatar();
		model.loadLocalAvatar();
	}

	private void broadcastMessage(final String event) {
		broadcastMessage(event, -1L);
	}

	/**
	 * Events that carry no value send -1 as the long parameter.
	 */
	private void broadcastMessage(final String event, long param) {
		Intent intent = new Intent("com.quameto.solitaires.MultiplayerModelData.changed");
		intent.putExtra("event", event);
		intent.putExtra("parameter_long", param);
		CardGameApplication.getLbm().sendBroadcast(intent);
	}



	private MultiplayData loadModelState() {
		MultiplayData o = (MultiplayData) MultiplayData
				.loadObject("model.ser");
		if (o == null) {
			o = new MultiplayData();
		}
		String movesString = (String) MultiplayData
				.loadObject("moves.ser");
		o.deserializeDelayedMoves(movesString);
		return o;
	}

	public void saveState() {
		// Saving is posted to the main looper, so it runs after the current main-thread work;
		// handler must already be set by init.
		handler.post(() -> model.saveState());
	}

    /**
     * Download failures are swallowed, but onPostExecute still runs, and decodeRemoteAvatar then
     * ignores a missing or unreadable file.
     */
    class QuietDownload extends AsyncTask<String, String, String> {

        final String path;

        QuietDownload(String rootPath) {
            path = rootPath;
        }

        @Override
        protected String doInBackground(String... urls) {
            int count;
            try {
                URL url = new URL(urls[0]);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                // Connecting and reading each give up after ten seconds.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);

                // As with the socket, the certificate is checked against the fixed server host
                // name, whatever host the URL names.
                urlConnection.setHostnameVerifier((s, sslSession)
						-> HttpsURLConnection.getDefaultHostnameVerifier().verify("multiplayer.example", sslSession));
                urlConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());

                try {
                urlConnection.connect();
                try (InputStream input = new BufferedInputStream(
						urlConnection.getInputStream(), 10240);

				OutputStream output = new FileOutputStream(path + "/"
						+ "avatar.jpg")) {

                byte[] data = new byte[1024];
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
                }
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            decodeRemoteAvatar();
        }
    }
}
