#!/usr/bin/env bash
# Stand-in d'une carte à puce : met la clé et le certificat de l'utilisateur de la PKI de test (et son
# autorité) sur un jeton SoftHSM2, servi par /usr/lib/softhsm/libsofthsm2.so.
# Usage : stubs/carte.sh [dossier de données des stand-ins] [code PIN]
set -euo pipefail
DONNEES="${1:-stubs-donnees}"
PIN="${2:-1234}"
MODULE=/usr/lib/softhsm/libsofthsm2.so
LIBELLE="Carte Ralvitia"
PKI="$DONNEES/pki"

for fichier in utilisateur-cle.pem utilisateur.crt ac-racine.crt; do
  [ -f "$PKI/$fichier" ] || { echo "$PKI/$fichier absent : démarrer les stand-ins d'abord" >&2; exit 1; }
done

# Un seul jeton de ce nom : l'ancien est retiré
if softhsm2-util --show-slots | grep -q "Label:.*$LIBELLE"; then
  softhsm2-util --delete-token --token "$LIBELLE" >/dev/null
fi
softhsm2-util --init-token --free --label "$LIBELLE" --pin "$PIN" --so-pin "$PIN$PIN" >/dev/null

outil() { pkcs11-tool --module "$MODULE" --token-label "$LIBELLE" --login --pin "$PIN" "$@" >/dev/null; }
outil --write-object "$PKI/utilisateur-cle.pem" --type privkey --id 01 --label "Jean DUPONT"
outil --write-object "$PKI/utilisateur.crt" --type cert --id 01 --label "Jean DUPONT"
outil --write-object "$PKI/ac-racine.crt" --type cert --id 02 --label "AC Racine"
pkcs11-tool --module "$MODULE" --token-label "$LIBELLE" --list-objects --type cert
