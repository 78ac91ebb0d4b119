# Stand-in for a TeamSpeak 3 server: its ServerQuery port only.
import base64, os, re, socketserver, sys, threading, time

channels = ['Default Channel'] + sys.argv[1:]
clients = {}
queries = set()
connections = []
lock = threading.RLock()


def say(text):
    print(text, flush=True)


def esc(value):
    return re.sub(r'[\\/ |]', lambda m: '\\' + {' ': 's', '|': 'p'}.get(m[0], m[0]), str(value))


def row(client):
    return ' '.join(f'{key}={esc(value)}' for key, value in client.items())


def add(nick, uid):
    connections.append(uid)
    client = dict(clid=len(connections), cid=1, client_nickname=nick, client_unique_identifier=uid, client_database_id=connections.index(uid) + 1,
                  client_totalconnections=connections.count(uid), client_lastconnected=int(time.time()), connection_client_ip='127.0.0.1',
                  client_country='', client_platform=sys.platform, client_version='3.0')
    clients[client['clid']] = client
    return client


def find(nick):
    return [client for client in clients.values() if client['client_nickname'] == nick][0]


class Query(socketserver.StreamRequestHandler):

    def send(self, text):
        with lock:
            self.wfile.write((text + '\n').encode())

    def handle(self):
        self.send('TS3\n\rWelcome\n\r')
        with lock:
            me = add('serveradmin', 'serveradmin')
        for line in self.rfile:
            command, *words = line.decode().split() or ['']
            args = {word.split('=')[0]: re.sub(r'\\(.)', lambda m: {'s': ' ', 'p': '|', 'n': '\n'}.get(m[1], m[1]), word[word.find('=') + 1:]) for word in words}
            with lock:
                try:
                    data = self.run(me, command, args)
                except (LookupError, ValueError):
                    data = None
            self.send('error id=512 msg=invalid\\sparameter' if data is None else data + 'error id=0 msg=ok')
            if command == 'quit':
                break
        with lock:
            del clients[me['clid']]
            queries.discard(self)

    def run(self, me, command, args):
        data = ''
        if command == 'clientupdate':
            me['client_nickname'] = args.get('client_nickname', me['client_nickname'])
        elif command == 'servernotifyregister':
            queries.add(self)
        elif command == 'whoami':
            data = f"client_id={me['clid']} client_channel_id={me['cid']}"
        elif command == 'channellist':
            data = '|'.join(f'cid={i + 1} channel_name={esc(name)}' for i, name in enumerate(channels))
        elif command == 'clientmove':
            client = clients[int(args['clid'])] if args['clid'] != '0' else me
            client['cid'] = int(args['cid'])
            say(f"[move] {client['client_nickname']} -> {channels[client['cid'] - 1]}")
        elif command == 'sendtextmessage':
            mode = args['targetmode']
            target = 'server' if mode == '3' else 'channel ' + channels[me['cid'] - 1] if mode == '2' else 'to ' + clients[int(args['target'])]['client_nickname']
            say(f"[{target}] {args['msg']}")
        elif command in ('clientlist', 'clientinfo'):
            data = '|'.join(row(client) for client in clients.values() if int(args.get('clid', client['clid'])) == client['clid'])
        elif command in ('servergroupaddclient', 'servergroupdelclient'):
            say(f"[{command}] sgid={int(args['sgid'])} cldbid={int(args['cldbid'])}")
        elif command == 'clientgetdbidfromuid':
            data = f"cluid={esc(args['cluid'])} cldbid={connections.index(args['cluid']) + 1}"
        elif command == 'clientdbinfo':
            data = f"client_database_id={connections.index(connections[int(args['cldbid']) - 1]) + 1}"
        elif command == 'quit':
            say('[quit] ' + me['client_nickname'])
        elif command not in ('login', 'use'):
            return None
        return data and data + '\n'


def console():
    for line in sys.stdin:
        command, nick, *text = line.rstrip('\n').split(' ', 2) + ['']
        with lock:
            try:
                if command == 'join':
                    event = 'notifycliententerview cfid=0 ctid=1 reasonid=0 ' + row(add(nick, text[0] or base64.b64encode(os.urandom(20)).decode()))
                elif command == 'leave':
                    event = f"notifyclientleftview cfid=1 ctid=0 reasonid=8 clid={clients.pop(find(nick)['clid'])['clid']}"
                else:
                    client = find(nick) if command == 'msg' else clients[0]
                    event = f"notifytextmessage targetmode=1 msg={esc(text[0])} invokerid={client['clid']} invokername={esc(nick)} invokeruid={esc(client['client_unique_identifier'])}"
            except LookupError:
                say('? ' + line.strip())
                continue
            for query in queries:
                query.send(event)


socketserver.ThreadingTCPServer.allow_reuse_address = socketserver.ThreadingTCPServer.daemon_threads = True
server = socketserver.ThreadingTCPServer(('127.0.0.1', 10011), Query)
threading.Thread(target=console, daemon=True).start()
say('[ready]')
server.serve_forever()
