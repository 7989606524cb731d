/*
 * Builds the trip-planning screen in code and shares one preference store, named by
 * TripReceiver.PREF, with the other components. Five per-leg minute counts and a chosen date go
 * through Plan.events to produce the wake and leave times shown on screen. Buttons arm or cancel
 * alarms through TripReceiver, start or stop TripService, save single GPS fixes into preferences,
 * query RadarGtfs, and schedule a one-minute test alarm. The nested UpdateJob fetches an update
 * manifest, checks its package name, its download address and, when the version is newer, the
 * signer digest, then may post one notification per new version code. The activity also calls that
 * check directly when the stored "updateChecked" time is over an hour old.
 */
package br.com.pelnero;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Manifest address fetched by UpdateJob.check with redirects turned off, so only a direct 200
     * response from this address counts.
     */
    static final String UPDATE = "https://updates-channel.example/manifest.json";
    /**
     * Colours are packed ARGB ints with full alpha, passed straight to setColor, setTextColor and
     * setBackgroundColor.
     */
    static final int BG = 0xFF101B29, PANEL = 0xFF1B2B3D, DARK = 0xFF102C29;
    static final int INK = 0xFFF1F5F9, MUTED = 0xFFACBDCE, ACCENT = 0xFF55DFB3;
    /**
     * p is assigned first in onCreate, before any view exists, and every later preference read or
     * write goes through it.
     */
    SharedPreferences p; LinearLayout root, settings; TextView heroWake, heroLeave, readyStatus, dayLabel, refs, status, updateStatus;
    /**
     * times is filled by the loop in onCreate, and values() falls back to defaults for any slot
     * still null; expanded only tracks whether the settings panel is shown.
     */
    boolean expanded=false; EditText[] times=new EditText[5];
    /**
     * keys, defaults and the labels array in onCreate are parallel by index, in the argument order
     * Plan.events takes: prep, walk, wait, ride, transfer. For example, index 3 reads preference
     * "ride" with default 25.
     */
    String[] keys={"prep","walk","wait","ride","transfer"}; int[] defaults={45,10,15,25,15};
    /**
     * Date shown and edited on screen; it is written to the "day" preference only when arm
     * succeeds in saving.
     */
    LocalDate selected;

    /**
     * Converts dp to pixels, rounding half up: 16dp at density 2.75 is 44.0 + 0.5 = 44.5,
     * truncated to 44 px.
     */
    int dp(float v){return (int)(v*getResources().getDisplayMetrics().density+.5f);}
    GradientDrawable bg(int c,int r){GradientDrawable g=new GradientDrawable();g.setColor(c);g.setCornerRadius(dp(r));return g;}
    TextView txt(String s,int sp,int c,boolean b){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(c);if(b)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);t.setIncludeFontPadding(true);return t;}
    /**
     * Adds the view at full width and wrapped height, with a bottom margin given in dp.
     */
    void add(LinearLayout g,View v,int bottom){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);lp.bottomMargin=dp(bottom);g.addView(v,lp);}
    LinearLayout col(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    /**
     * Each card is appended to root as soon as it is created, so the cards appear in the order
     * onCreate builds them.
     */
    LinearLayout card(){LinearLayout r=col();r.setBackground(bg(PANEL,20));r.setPadding(dp(16),dp(15),dp(16),dp(15));add(root,r,12);return r;}
    void line(LinearLayout g,String s,int sp,int c,boolean b,int bm){add(g,txt(s,sp,c,b),bm);}
    /**
     * Primary buttons use an accent fill with dark text and the others a slate fill with light
     * text; every button gets an 8dp bottom margin.
     */
    void button(LinearLayout g,String label,boolean primary,Runnable r){Button b=new Button(this);b.setText(label);b.setAllCaps(false);b.setTextSize(15);b.setTextColor(primary?DARK:INK);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);b.setMinHeight(dp(48));b.setPadding(dp(12),dp(9),dp(12),dp(9));b.setBackground(bg(primary?ACCENT:0xFF30465B,12));b.setOnClickListener(v->r.run());add(g,b,8);}
    /**
     * 24-hour hours and minutes, with no date part.
     */
    String fmt(LocalDateTime t){return t.format(DateTimeFormatter.ofPattern("HH:mm"));}

    @Override public void onCreate(Bundle b){
        super.onCreate(b);p=getSharedPreferences(TripReceiver.PREF,MODE_PRIVATE);
        // Falls back to tomorrow in Plan.ZONE both when no day is stored and when the stored value
        // does not parse as an ISO date.
        try{selected=LocalDate.parse(p.getString("day",LocalDate.now(Plan.ZONE).plusDays(1).toString()));}catch(Exception e){selected=LocalDate.now(Plan.ZONE).plusDays(1);}
        getWindow().setStatusBarColor(BG);getWindow().setNavigationBarColor(BG);
        ScrollView sv=new ScrollView(this);sv.setFillViewport(true);sv.setBackgroundColor(BG);root=col();root.setPadding(dp(16),dp(16),dp(16),dp(16));sv.addView(root);setContentView(sv);
        // Clearing both light-bar flags keeps the bar icons light on the dark background. It is
        // posted because the controller can be null until the view is attached to a window.
        sv.post(()->{WindowInsetsController c=sv.getWindowInsetsController();if(c!=null)c.setSystemBarsAppearance(0,WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS|WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);});
        // Each inset pass rebuilds root padding as 16dp plus the system-bar and cutout insets on
        // each side, so content never sits under the bars.
        sv.setOnApplyWindowInsetsListener((v,i)->{Insets s=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());root.setPadding(dp(16)+s.left,dp(16)+s.top,dp(16)+s.right,dp(16)+s.bottom);return i;});sv.requestApplyInsets();

        ImageView logo=new ImageView(this);logo.setImageResource(R.drawable.mp_logo);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(58),dp(58));lp.bottomMargin=dp(10);root.addView(logo,lp);
        line(root,"MEU PERCURSO   /   0.14",14,ACCENT,true,3);
        line(root,"Seu próximo percurso",27,INK,true,4);dayLabel=txt("",15,MUTED,false);add(root,dayLabel,14);

        LinearLayout hero=card();line(hero,"EMBARQUE PRIORITÁRIO",12,ACCENT,true,2);line(hero,"06:40",43,INK,true,1);line(hero,"BRT 42  •  Direto ao Galeão",17,INK,true,9);line(hero,"Chegar ao trabalho até 07:55",14,MUTED,false,12);
        LinearLayout metrics=new LinearLayout(this);metrics.setOrientation(LinearLayout.HORIZONTAL);hero.addView(metrics);LinearLayout left=col(),right=col();metrics.addView(left,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));metrics.addView(right,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        // heroWake and heroLeave start as placeholders and are filled by refresh from the computed
        // events.
        line(left,"ACORDAR",11,MUTED,true,2);heroWake=txt("--:--",26,INK,true);left.addView(heroWake);line(right,"SAIR DE CASA",11,MUTED,true,2);heroLeave=txt("--:--",26,INK,true);right.addView(heroLeave);
        // The primary button calls arm, the same method as "Salvar e armar viagem" in the settings
        // panel.
        readyStatus=txt("",14,MUTED,true);add(hero,readyStatus,8);button(hero,"Ativar percurso e despertador",true,this::arm);status=txt("Horários estimados. O GPS não garante assento nem sentido.",13,MUTED,false);add(hero,status,0);

        LinearLayout routes=card();line(routes,"Seu caminho",19,INK,true,8);line(routes,"01  Casa → ponto de ônibus",15,INK,true,5);line(routes,"     685  /  383  /  363  /  353",14,ACCENT,true,12);line(routes,"02  Estação Manaceia",15,INK,true,4);line(routes,"     BRT 42  →  Galeão",14,ACCENT,true,12);line(routes,"03  Aeroporto do Galeão",15,INK,true,6);refs=txt("",13,MUTED,false);add(routes,refs,8);
        // radarStatus is a local view handed to RadarGtfs.refresh together with the preferences,
        // so that call can report into it.
        TextView radarStatus=txt("Consulte os veículos com GPS recente.",13,MUTED,false);button(routes,"Consultar ônibus e BRT agora",false,()->RadarGtfs.refresh(p,radarStatus));add(routes,radarStatus,8);button(routes,"Mapa dos ônibus e BRT",false,()->open("https://monitoramento-realtime.mobilidade.rio/"));

        // settings is assigned inside the add call, before the toggle can run, and starts hidden;
        // each tap flips expanded and the visibility together.
        LinearLayout config=card();line(config,"Configurar minha viagem",19,INK,true,6);button(config,"Alterar data, tempos e pontos GPS",false,()->{expanded=!expanded;settings.setVisibility(expanded?View.VISIBLE:View.GONE);});add(config,settings=col(),0);settings.setVisibility(View.GONE);
        // DatePickerDialog months are zero-based, hence m+1 on the way in and getMonthValue()-1 on
        // the way out. A pick only refreshes the display; nothing is stored until arm.
        button(settings,"Escolher data da viagem",false,()->new DatePickerDialog(this,(d,y,m,day)->{selected=LocalDate.of(y,m+1,day);refresh();},selected.getYear(),selected.getMonthValue()-1,selected.getDayOfMonth()).show());
        String[] labels={"Preparação","Caminhada até o ponto","Espera do ônibus","Viagem de ônibus","Integração e espera BRT"};
        // Each row's field starts from the stored minutes or the default, and every edit calls
        // refresh. An empty or non-numeric field makes values() throw, which refresh turns into
        // "--:--" placeholders.
        for(int i=0;i<5;i++){LinearLayout r=new LinearLayout(this);r.setGravity(Gravity.CENTER_VERTICAL);r.addView(txt(labels[i]+" (min)",14,INK,false),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));EditText e=new EditText(this);e.setTextColor(INK);e.setTextSize(16);e.setInputType(InputType.TYPE_CLASS_NUMBER);e.setSingleLine();e.setSelectAllOnFocus(true);e.setBackgroundTintList(ColorStateList.valueOf(ACCENT));e.setText(""+p.getInt(keys[i],defaults[i]));times[i]=e;r.addView(e,new LinearLayout.LayoutParams(dp(70),dp(48)));add(settings,r,4);e.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int d){}public void onTextChanged(CharSequence s,int a,int c,int d){refresh();}public void afterTextChanged(Editable s){}});}
        // The prefixes "bus", "brt" and "return" become preference keys such as busLat and
        // returnLon; refresh reports only the bus and return entries.
        button(settings,"Cadastrar GPS do ponto (no local)",false,()->capture("bus"));button(settings,"Cadastrar GPS da Manaceia (no local)",false,()->capture("brt"));button(settings,"Cadastrar ponto de saída do Galeão",false,()->capture("return"));line(settings,"Radar de volta: 17:48 até 18:48.",14,MUTED,false,8);button(settings,"Salvar e armar viagem",true,this::arm);

        // The boarded button recomputes events from the stored day and minutes, not from the edit
        // fields. It passes now plus event 0 and event 4 to RadarWindow.stage, and a non-zero
        // stage s is saved as "radarDone" in the form day/s before TripService stops. With no
        // stored day the parse throws and the tap does nothing.
        LinearLayout safety=card();line(safety,"Avisos e segurança",19,INK,true,6);button(safety,"Permitir notificações e alarmes",false,this::permissions);button(safety,"Testar toque + voz agora",false,()->startForegroundService(new Intent(this,TripService.class).putExtra("id",98).putExtra("msg","Carlos, este é o teste de voz do Meu Percurso.")));button(safety,"Teste com tela bloqueada em 1 minuto",false,this::testAlarm);button(safety,"Já embarquei — parar radar atual",false,()->{try{String d=p.getString("day","");LocalDate day=LocalDate.parse(d);List<Plan.Event>ev=Plan.events(day,p.getInt("prep",45),p.getInt("walk",10),p.getInt("wait",15),p.getInt("ride",25),p.getInt("transfer",15));int s=RadarWindow.stage(LocalDateTime.now(Plan.ZONE),day,ev.get(0).at(),ev.get(4).at());if(s!=0){p.edit().putString("radarDone",d+"/"+s).apply();stopService(new Intent(this,TripService.class));status.setText("Radar deste trecho encerrado. Outros alarmes permanecem.");}}catch(Exception ignored){}});
        // Only the positive button cancels: it calls TripReceiver.cancel, clears armed_ui and
        // redraws the status.
        button(safety,"Cancelar viagem e radar",false,()->new AlertDialog.Builder(this).setTitle("Cancelar percurso?").setMessage("Os alarmes desta viagem serão desativados.").setNegativeButton("Voltar",null).setPositiveButton("Cancelar viagem",(d,w)->{TripReceiver.cancel(this);p.edit().putBoolean("armed_ui",false).apply();status.setText("Viagem cancelada.");refresh();}).show());
        // check does network I/O, so the manual check runs on a new thread and posts its result
        // string back with runOnUiThread.
        LinearLayout updates=card();line(updates,"Atualizações",19,INK,true,4);add(updates,updateStatus=txt("Verificação automática ativada. A instalação exige confirmação do Android.",13,MUTED,false),8);button(updates,"Verificar nova versão",false,()->{updateStatus.setText("Consultando versão oficial...");new Thread(()->{String r=UpdateJob.check(this);runOnUiThread(()->updateStatus.setText(r));}).start();});button(updates,"Abrir canal do Meu Percurso",false,()->open("https://updates-channel.example/"));
        // refresh runs here once every view exists. Any RuntimeException from scheduling the job
        // is logged and reported, and the rest of the screen keeps working.
        refresh();try{UpdateJob.schedule(this);}catch(RuntimeException e){Log.e("PelneRo","Agendamento de atualização indisponível",e);updateStatus.setText("Verificação automática indisponível. A viagem continua funcionando.");}
        // 3600000 ms is one hour. check writes "updateChecked" only after the package and
        // download-address checks pass, so a failed fetch leaves it unchanged and the next
        // onCreate tries again.
        if(System.currentTimeMillis()-p.getLong("updateChecked",0)>3600000)new Thread(()->{String r=UpdateJob.check(this);runOnUiThread(()->updateStatus.setText(r));}).start();
    }

    /**
     * Redraws on return to the screen, for example after the user changes notification or
     * exact-alarm permission in system settings.
     */
    @Override protected void onResume(){super.onResume();if(p!=null)refresh();}
    /**
     * Reads the five fields in keys order; Integer.parseInt throws NumberFormatException on empty
     * or non-numeric text, and every caller catches it.
     */
    int[] values(){int[] x=new int[5];for(int i=0;i<5;i++)x[i]=times[i]==null?defaults[i]:Integer.parseInt(times[i].getText().toString());return x;}
    /**
     * Returns early until the hero and route views exist. Wake time comes from event 0 and leave
     * time from event 3. "Armed" shows only when armed_ui is set and the stored day equals the
     * selected date, so picking another date shows "ready" again. The status turns amber while
     * either permission is missing.
     */
    void refresh(){if(heroWake==null||refs==null)return;dayLabel.setText(selected.format(DateTimeFormatter.ofPattern("EEEE, dd/MM/yyyy",new Locale("pt","BR"))));try{int[]v=values();List<Plan.Event>ev=Plan.events(selected,v[0],v[1],v[2],v[3],v[4]);heroWake.setText(fmt(ev.get(0).at()));heroLeave.setText(fmt(ev.get(3).at()));}catch(Exception e){heroWake.setText("--:--");heroLeave.setText("--:--");}boolean perm=checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED&&getSystemService(AlarmManager.class).canScheduleExactAlarms();boolean armed=p.getBoolean("armed_ui",false)&&p.getString("day","").equals(selected.toString());readyStatus.setText(!perm?"Permissões necessárias para os avisos":armed?"Percurso armado • alarmes registrados":"Pronto para ativar");readyStatus.setTextColor(perm?ACCENT:0xFFFFCE80);refs.setText("GPS ponto: "+(p.contains("busLat")?"salvo":"a cadastrar")+"   |   Galeão: "+(p.contains("returnLat")?"salvo":"a cadastrar"));}
    /**
     * Asks for permissions one step at a time: notification permission first, using request code
     * 1, then the system exact-alarm settings page. It refreshes only when both are already
     * granted.
     */
    void permissions(){if(checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},1);return;}if(!getSystemService(AlarmManager.class).canScheduleExactAlarms())startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,Uri.parse("package:"+getPackageName())));else refresh();}
    /**
     * Re-entering permissions() continues to the exact-alarm step, and refresh updates the status
     * either way.
     */
    @Override public void onRequestPermissionsResult(int c,String[]p,int[]g){super.onRequestPermissionsResult(c,p,g);if(c==1&&g.length>0&&g[0]==PackageManager.PERMISSION_GRANTED)permissions();refresh();}
    /**
     * Plan.events is called only so that bad minute values throw before anything is saved. A trip
     * whose RadarWindow.RETURN_END has already passed is rejected. commit writes synchronously, so
     * TripReceiver.arm sees the new day and minutes, and removing radarDone clears the stop
     * recorded for an earlier trip. armed_ui is set only when TripReceiver.arm returns true, and
     * any exception message is shown after "Não armado: ".
     */
    void arm(){try{int[]v=values();Plan.events(selected,v[0],v[1],v[2],v[3],v[4]);if(selected.atTime(RadarWindow.RETURN_END).atZone(Plan.ZONE).toInstant().toEpochMilli()<=System.currentTimeMillis())throw new IllegalArgumentException("Escolha uma viagem futura.");if(checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED||!getSystemService(AlarmManager.class).canScheduleExactAlarms()){permissions();throw new IllegalArgumentException("Conceda as permissões e toque em ativar novamente.");}SharedPreferences.Editor e=p.edit().putString("day",selected.toString()).remove("radarDone");for(int i=0;i<5;i++)e.putInt(keys[i],v[i]);e.commit();if(!TripReceiver.arm(this))throw new IllegalStateException("Alarme não autorizado");p.edit().putBoolean("armed_ui",true).apply();status.setText("Alarmes registrados. Radar na saída de casa e na volta às 17:48.");refresh();}catch(Exception e){status.setText("Não armado: "+e.getMessage());}}
    /**
     * Uses setAlarmClock 60 s from now with a show intent that opens this activity, and fires
     * TripReceiver.pi with id 99, separate from id 98 used by the direct voice test.
     */
    void testAlarm(){AlarmManager a=getSystemService(AlarmManager.class);if(!a.canScheduleExactAlarms()||checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){permissions();return;}a.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis()+60_000,PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE)),TripReceiver.pi(this,99,"Carlos, este é o teste com a tela bloqueada."));new AlertDialog.Builder(this).setTitle("Teste agendado").setMessage("Bloqueie a tela agora. O toque e a voz devem ocorrer em um minuto.").setPositiveButton("Entendi",null).show();}
    /**
     * Needs fine location, otherwise it requests both location permissions with code 2 and stops.
     * It asks for one GPS fix delivered on the main looper. A fix with accuracy worse than 100 m
     * is rejected; otherwise latitude and longitude are saved as strings under the prefix, so
     * "return" gives returnLat and returnLon. Exceptions, including a missing provider, show "GPS
     * indisponível".
     */
    void capture(String s){if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},2);Toast.makeText(this,"Conceda a localização precisa e toque novamente.",Toast.LENGTH_LONG).show();return;}try{Toast.makeText(this,"Aguardando GPS...",Toast.LENGTH_SHORT).show();getSystemService(LocationManager.class).requestSingleUpdate(LocationManager.GPS_PROVIDER,new LocationListener(){public void onLocationChanged(Location l){if(l.getAccuracy()>100)Toast.makeText(MainActivity.this,"Localização imprecisa. Tente novamente.",Toast.LENGTH_LONG).show();else{p.edit().putString(s+"Lat",Double.toString(l.getLatitude())).putString(s+"Lon",Double.toString(l.getLongitude())).apply();refresh();Toast.makeText(MainActivity.this,"Referência GPS salva.",Toast.LENGTH_SHORT).show();}}},getMainLooper());}catch(Exception e){Toast.makeText(this,"GPS indisponível.",Toast.LENGTH_LONG).show();}}
    /**
     * Hands the address to any app that can view it and shows a toast if none can.
     */
    void open(String u){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(u)));}catch(Exception e){Toast.makeText(this,"Não foi possível abrir o endereço.",Toast.LENGTH_LONG).show();}}

    /**
     * Periodic background job around the static check, which returns a Portuguese status line for
     * every outcome, including a generic one for any exception.
     */
    public static class UpdateJob extends JobService{
        /**
         * Job id 606 is scheduled only when no job with that id is pending, so repeated onCreate
         * calls keep the existing schedule. It is hourly, needs any network, and persists across
         * reboot.
         */
        static void schedule(Context c){JobScheduler s=c.getSystemService(JobScheduler.class);if(s.getPendingJob(606)==null)s.schedule(new JobInfo.Builder(606,new ComponentName(c,UpdateJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(3600000).build());}
        /**
         * Returns true because the work continues on its own thread, and jobFinished with false
         * asks for no retry.
         */
        public boolean onStartJob(JobParameters j){new Thread(()->{check(this);jobFinished(j,false);}).start();return true;}
        /**
         * Returning true asks the scheduler to run the job again after it has been stopped early.
         */
        public boolean onStopJob(JobParameters j){return true;}
        // Only notifies when the manifest names this package, points to an .apk on the channel host and carries the installed signer's digest.
        static String check(Context c){HttpURLConnection h=null;try{h=(HttpURLConnection)new URL(UPDATE).openConnection();h.setConnectTimeout(8000);h.setReadTimeout(8000);h.setInstanceFollowRedirects(false);if(h.getResponseCode()!=HttpURLConnection.HTTP_OK)throw new IOException();byte[]b;try(InputStream in=h.getInputStream()){b=in.readNBytes(65537);}if(b.length>65536)throw new IOException();JSONObject o=new JSONObject(new String(b,StandardCharsets.UTF_8));if(!c.getPackageName().equals(o.getString("package")))throw new IOException();long installed=c.getPackageManager().getPackageInfo(c.getPackageName(),0).getLongVersionCode(),available=o.getLong("version_code");String u=o.getString("apk_url");Uri uri=Uri.parse(u);if(!"https".equals(uri.getScheme())||!"updates-channel.example".equals(uri.getHost())||!u.endsWith(".apk"))throw new IOException();SharedPreferences sp=c.getSharedPreferences(TripReceiver.PREF,MODE_PRIVATE);sp.edit().putLong("updateChecked",System.currentTimeMillis()).apply();if(available<=installed)return "Você está na versão mais recente.";PackageInfo pi=c.getPackageManager().getPackageInfo(c.getPackageName(),PackageManager.GET_SIGNING_CERTIFICATES);String sig=HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(pi.signingInfo.getApkContentsSigners()[0].toByteArray()));if(!sig.equalsIgnoreCase(o.getString("signer_sha256")))return "Nova versão encontrada, mas a assinatura não permite atualizar esta instalação.";if(sp.getLong("updateNotified",0)<available&&c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED){NotificationManager n=c.getSystemService(NotificationManager.class);n.createNotificationChannel(new NotificationChannel("mp_updates","Atualizações do Meu Percurso",NotificationManager.IMPORTANCE_HIGH));PendingIntent download=PendingIntent.getActivity(c,606,new Intent(Intent.ACTION_VIEW,Uri.parse(u)),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);n.notify(606,new Notification.Builder(c,"mp_updates").setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle("Meu Percurso • nova versão").setContentText("Toque para baixar e confirmar a instalação.").setContentIntent(download).setAutoCancel(true).build());sp.edit().putLong("updateNotified",available).apply();}return "Atualização disponível. Abra o canal oficial para instalar.";}catch(Exception e){return "Canal de atualizações ainda indisponível. Nova consulta automática em segundo plano.";}finally{if(h!=null)h.disconnect();}}
    }
}
