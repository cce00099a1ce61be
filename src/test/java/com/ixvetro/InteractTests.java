/*
 * Tests follows, chat over a real WebSocket, the HTTP private-message endpoint and comment
 * notifications against a server on a random local port. Client wraps the JDK WebSocket: connect
 * opens /connect/{userId}, optionally with a bearer token, incoming text frames are joined into
 * whole messages and queued, and next waits for the next one. Messages are checked both as seen on
 * the sockets and as rows through MessageMapper. savedMessagesWith polls the table where a row may
 * arrive after the push, and follow state is checked through the API and through the Redis set
 * follows:{userId}.
 */
package com.ixvetro;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.ixvetro.common.domain.UserDTO;
import com.ixvetro.common.utils.RedisUtil;
import com.ixvetro.modules.interact.entity.Follow;
import com.ixvetro.modules.interact.mapper.FollowMapper;
import com.ixvetro.modules.message.entity.MessageDO;
import com.ixvetro.modules.message.mapper.MessageMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

class InteractTests extends ApiTestSupport {

    @LocalServerPort
    private int port;

    @Autowired
    private FollowMapper followMapper;

    @Autowired
    private MessageMapper messageMapper;

    @Autowired
    private RedisUtil redisUtil;

    /**
     * A real WebSocket client on /connect/{userId} that queues every text message it receives and
     * notes the close code the server sends.
     */
    private static class Client implements WebSocket.Listener, AutoCloseable {
        /**
         * Whole messages waiting for next, in the order they arrived.
         */
        private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        /**
         * Gathers the frames of one message until the last one arrives.
         */
        private final StringBuilder partial = new StringBuilder();
        /**
         * Completed with the close status code the server sends, so tests can wait for a close and
         * read its code.
         */
        private final CompletableFuture<Integer> closedWith = new CompletableFuture<>();
        /**
         * Set by connect; send and close need it, so a Client must be connected before use.
         */
        private WebSocket socket;

        Client connect(int port, Long userId, String accessToken) {
            WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder();
            if (accessToken != null) {
                // The token rides in the handshake header; with a null token the client connects
                // without Authorization, which the refusal test uses.
                builder.header("Authorization", "Bearer " + accessToken);
            }
            // join blocks until the handshake finishes, so the socket is open when connect
            // returns.
            socket = builder.buildAsync(URI.create("ws://127.0.0.1:" + port + "/connect/" + userId), this).join();
            return this;
        }

        Client connect(int port, UserDTO user) {
            return connect(port, user.getUserId(), user.getAccessToken());
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closedWith.complete(statusCode);
            return null;
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // A message may arrive as several frames, each with last false except the final one.
            partial.append(data);
            if (last) {
                received.add(partial.toString());
                partial.setLength(0);
            }
            // The JDK WebSocket delivers only as many messages as have been requested, so without
            // this request no further text would reach the listener.
            webSocket.request(1);
            return null;
        }

        void send(String text) {
            // join waits until the frame is sent, which keeps consecutive sends in order.
            socket.sendText(text, true).join();
        }

        JSONObject next() throws InterruptedException {
            // Waits up to 10 seconds, then fails the test on a null message instead of hanging.
            String message = received.poll(10, TimeUnit.SECONDS);
            assertThat(message).as("message within 10 s").isNotNull();
            return JSON.parseObject(message);
        }

        @Override
        public void close() {
            // Sends a normal closure and waits until it has gone out.
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        }
    }

    private long messagesWith(String content) {
        // Counts rows whose content equals the text exactly, so unique texts keep tests apart.
        return messageMapper.selectCount(Wrappers.<MessageDO>lambdaQuery().eq(MessageDO::getContent, content));
    }

    /**
     * Messages are saved just after they are pushed, so the row may lag the socket a little.
     */
    private long savedMessagesWith(String content) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about 5 seconds, and stops as soon as a row appears. The
        // final count is returned, so zero after the wait means nothing was saved.
        for (int i = 0; i < 50 && messagesWith(content) == 0; i++) {
            Thread.sleep(100);
        }
        return messagesWith(content);
    }

    @Test
    void followUnfollowAndCommonFollows() throws Exception {
        UserDTO me = register();
        UserDTO friend = register();
        UserDTO star = register();

        // me and friend both follow star and me also follows friend, so the common follows of me
        // and friend are exactly star.
        call("PUT", "/follow/" + star.getUserId() + "/true", me.getAccessToken(), null);
        call("PUT", "/follow/" + star.getUserId() + "/true", friend.getAccessToken(), null);
        call("PUT", "/follow/" + friend.getUserId() + "/true", me.getAccessToken(), null);
        assertThat(redisUtil.sIsMember("follows:" + me.getUserId(), star.getUserId())).isTrue();
        assertThat(call("GET", "/follow/or/not/" + star.getUserId(), me.getAccessToken(), null).getBoolean("data")).isTrue();
        // Following goes one way: star does not follow me back.
        assertThat(call("GET", "/follow/or/not/" + me.getUserId(), star.getAccessToken(), null).getBoolean("data")).isFalse();

        JSONObject common = call("GET", "/follow/common/" + friend.getUserId(), me.getAccessToken(), null);
        assertThat(common.getJSONArray("data")).hasSize(1);
        assertThat(common.getJSONArray("data").getJSONObject(0).getLong("userId")).isEqualTo(star.getUserId());
        assertThat(common.getJSONArray("data").getJSONObject(0).getString("username")).isEqualTo(star.getUsername());

        call("PUT", "/follow/" + star.getUserId() + "/false", me.getAccessToken(), null);
        assertThat(call("GET", "/follow/or/not/" + star.getUserId(), me.getAccessToken(), null).getBoolean("data")).isFalse();
        assertThat(redisUtil.sIsMember("follows:" + me.getUserId(), star.getUserId())).isFalse();
        assertThat(call("GET", "/follow/common/" + friend.getUserId(), me.getAccessToken(), null).getJSONArray("data")).isEmpty();

        // Unfollowing someone not followed changes nothing and still succeeds.
        assertThat(call("PUT", "/follow/" + star.getUserId() + "/false", me.getAccessToken(), null).getInteger("code")).isEqualTo(200);
        // Only me following friend remains, so one row for me.
        assertThat(followMapper.selectCount(Wrappers.<Follow>lambdaQuery().eq(Follow::getUserId, me.getUserId()))).isEqualTo(1L);
    }

    @Test
    void chatOverWebSocket() throws Exception {
        UserDTO alice = register();
        UserDTO bob = register();
        try (Client a = new Client().connect(port, alice); Client b = new Client().connect(port, bob)) {
            String hello = "hi " + unique();
            // Type 0 with a receiverId goes to that one receiver.
            a.send(JSON.toJSONString(Map.of("messageType", 0, "receiverId", bob.getUserId(), "content", hello, "senderName", alice.getUsername())));
            JSONObject toBob = b.next();
            assertThat(toBob.getString("content")).isEqualTo(hello);
            assertThat(toBob.getLong("senderId")).isEqualTo(alice.getUserId());
            assertThat(toBob.getString("senderName")).isEqualTo(alice.getUsername());
            // The sender also gets its own message back.
            assertThat(a.next().getString("content")).isEqualTo(hello);
            // This row is counted without polling, unlike the broadcast below.
            assertThat(messagesWith(hello)).isEqualTo(1L);

            String notice = "notice " + unique();
            // Type 1 carries no receiver and reaches both clients, the sender included.
            a.send(JSON.toJSONString(Map.of("messageType", 1, "content", notice)));
            assertThat(a.next().getInteger("messageType")).isEqualTo(1);
            assertThat(b.next().getString("content")).isEqualTo(notice);
            assertThat(savedMessagesWith(notice)).isEqualTo(1L);

            // An offline receiver still gets the message saved, and the sender its copy.
            String offline = "offline " + unique();
            // Receiver id 0 has no open socket, yet the sender gets its copy and the row is still
            // saved.
            a.send(JSON.toJSONString(Map.of("messageType", 0, "receiverId", 0, "content", offline)));
            assertThat(a.next().getString("content")).isEqualTo(offline);
            assertThat(messagesWith(offline)).isEqualTo(1L);

            // An unknown type is dropped: the next thing the sender sees answers the bad JSON after it.
            String unknown = "unknown " + unique();
            a.send(JSON.toJSONString(Map.of("messageType", 7, "content", unknown)));
            a.send("not json");
            // The sender gets nothing for type 7, so the next message in its queue is the type -1
            // answer to the text that is not JSON.
            assertThat(a.next().getInteger("messageType")).isEqualTo(-1);
            assertThat(messagesWith(unknown)).isZero();
        }
    }

    /**
     * The socket takes only the user whose token came with the handshake, and a user's older
     * connection closing leaves the newer one registered.
     */
    @Test
    void socketIsBoundToTheLoggedInUser() throws Exception {
        UserDTO alice = register();
        UserDTO bob = register();
        // Two refused cases for alice's path: no token at all, and bob's token.
        for (String token : new String[]{null, bob.getAccessToken()}) {
            Client impostor = new Client().connect(port, alice.getUserId(), token);
            String text = "impostor " + unique();
            // Not joined: once the server's close has come in, the client refuses to send.
            impostor.socket.sendText(JSON.toJSONString(Map.of("messageType", 0, "receiverId", bob.getUserId(), "content", text)), true);
            // 1008 is the standard WebSocket close code for a policy violation.
            assertThat(impostor.closedWith.get(10, TimeUnit.SECONDS)).isEqualTo(1008);
            // The polling wait of about 5 seconds shows the message was never saved.
            assertThat(savedMessagesWith(text)).isZero();
        }

        // Kept out of the try block because the test closes it by hand while newer stays open.
        Client older = new Client().connect(port, alice);
        try (Client newer = new Client().connect(port, alice); Client b = new Client().connect(port, bob)) {
            older.close();
            // Waits for the server's close, so the old session is fully handled before bob sends.
            older.closedWith.get(10, TimeUnit.SECONDS);
            String text = "still here " + unique();
            b.send(JSON.toJSONString(Map.of("messageType", 0, "receiverId", alice.getUserId(), "content", text)));
            // The message reaches the newer connection, so it stayed registered after the older
            // one closed.
            assertThat(newer.next().getString("content")).isEqualTo(text);
        }
    }

    @Test
    void privateMessageOverHttp() throws Exception {
        UserDTO alice = register();
        UserDTO bob = register();
        try (Client b = new Client().connect(port, bob)) {
            String text = "http " + unique();
            // The sender is named both by the senderId parameter and by alice's token. The answer
            // is plain text, so it is read as a string through mockMvc rather than the JSON
            // helper.
            String answer = mockMvc.perform(post("/sendPrivateMessage").param("senderId", alice.getUserId().toString())
                            .header("Authorization", "Bearer " + alice.getAccessToken())
                            .contentType("application/json")
                            .content(JSON.toJSONString(Map.of("messageType", 0, "receiverId", bob.getUserId(), "content", text))))
                    .andReturn().getResponse().getContentAsString();
            assertThat(answer).isEqualTo("私信发送成功");
            assertThat(b.next().getLong("senderId")).isEqualTo(alice.getUserId());
            assertThat(savedMessagesWith(text)).isEqualTo(1L);
        }
    }

    @Test
    void commentNotificationCrossesTheBroker() throws Exception {
        UserDTO author = register();
        UserDTO reader = register();
        Long postId = savePost(author, "t" + unique(), 0);

        try (Client a = new Client().connect(port, author)) {
            // A comment on the author's post sends a notification through the broker to the
            // author's open socket.
            call("POST", "/comment", reader.getAccessToken(), Map.of("content", "nice post", "postId", postId));
            JSONObject notification = a.next();
            // The expected text is the commenter's name, a fixed phrase and the comment content.
            String expected = reader.getUsername() + " 回复了你的帖子: nice post";
            assertThat(notification.getString("content")).isEqualTo(expected);
            assertThat(notification.getLong("senderId")).isEqualTo(reader.getUserId());
            assertThat(savedMessagesWith(expected)).isEqualTo(1L);
        }
    }
}
