package app;

import v.V;
import v.V3dMaterial;
import v.V3dModel;
import v.V3dTexture;
import v.V3dView;
import v.Vdecal;
import v.Vector;
import v.Vfont;
import v.Vilib;
import v.Vmat;
import v.Vmenu;
import v.Vphysics;
import v.Vpicture;
import v.Vsprite;
import v.Vtext;

public class Pool extends V3dView
   {
   static final boolean TITLESCREEN = true;
   static final boolean SPECULAR = true;
   static final boolean CHINESE = false;
   static final boolean AUTOBREAK = false;
   static final boolean AUTOPLAY = false;
   static final boolean SIMSHOW = false;
   static final boolean NODRAG = false;
   static final boolean SAVEBREAK = false;
   static final int SOUNDSPEED = 393216;
   static final boolean NOBREAKSHADOWS = false;
   static final boolean ONEBALL = false;
   static final boolean TRACE = false;
   static final boolean TRACESHOT = false;
   static final int PREFS_N = 60;
   static final int PREFS_TOP = 50;
   static final int PREFS_PIN = 0;
   static final int PREFS_KEY = 1;
   static final int PREFS_FLAGS = 2;
   static final int PREFS_SCORE1 = 3;
   static final int PREFS_SCORE2 = 4;
   static final int PREFS_CUEANGLE = 5;
   static final int PREFS_BALL_X = 6;
   static final int PREFBITS = 9;
   static final int TOPN = 5;
   /** Speed limit. */
   static final int VELMAX = 6291456;
   static final int NUDGE = 8192;
   static final int MOVE = 32768;
   static final int PITCHMIN = 819;
   static final int PITCH_CLOSE = 1820;
   static final int ROTVIEW = 256;
   static final int ROT = 16;
   static final int ROTPITCH = 256;
   static final int CAMDEGT = 2730;
   static final int CAMDEGK = 1092;
   static final int RAILTIME = 3000;
   static final int STRAIGHTWIN = 3;

   static final int BALLN = 21;
   static final int BALLRAD = 36864;
   static final int MAGIC = 35;
   public static final int BLUEBUTTON50 = 13;
   public static final int BLUEBUTTON120 = 14;
   public static final int WOOD = 15;
   public static final int ROOM_1 = 16;
   public static final int ROOM_2 = 17;
   public static final int POOLB1 = 0;
   public static final int SHADOW = 1;
   public static final int MONEY = 2;
   public static final int TITLE = 3;
   public static final int IRIGHT = 4;
   public static final int ILEFT = 5;
   public static final int IUP = 6;
   public static final int IDOWN = 7;
   public static final int IHIDE = 8;
   public static final int IMENU = 9;
   public static final int IPLUS = 10;
   public static final int IMINUS = 11;
   public static final int ISELECT = 12;
   static final int HOLEN = 6;
   static final int DIM = 24576;
   static final int CUELENGTH = 1638400;
   static final int CUEWX = 1503232;
   static final int CUEZ = -1692672;
   static final int CUEWZ = 2650112;
   static final int PSTRING = -786432;
   static final int HOFF = 32768;
   /** Zoom increment. */
   static final int ZOOM = 589824;
   static final int ZOOM_MIN = 1179648;
   static final int ZOOM_MAX = 7864320;
   static final int CUESTEP = 16896;
   static final int CUESTEPD = 512;
   static final int SCOREINSETX = 4;
   static final int G_8BALL = 0;
   static final int G_PRACTICE = 1;
   static final int G_STRAIGHT = 2;
   static final int G_9BALL = 3;
   static final int G_SNOOKER = 4;
   static final int BAULKZ = -1306624;
   static final int BAULKR = 376832;
   public static final int W1_0001 = 18;
   public static final int W1_0002 = 20;
   public static final int W1_0003 = 19;
   static final int OTHERW_0001 = 18;
   public static final int WOM2_0001 = 24;
   public static final int WOM2_0002 = 26;
   public static final int WOM2_0003 = 25;
   static final int WOMAN2_0001 = 24;
   public static final int M1_0001 = 21;
   static final int MAN2_0001 = 21;
   public static final int M1_0002 = 22;
   public static final int M1_0003 = 23;
   public static final int M2_0001 = 27;
   public static final int M2_0002 = 28;
   public static final int M2_0003 = 29;
   static final int OTHERM_0001 = 27;
   static final int OP_NORMAL = 24;
   static final int OP_HAPPY = 25;
   static final int OP_SAD = 26;
   /** Picture resource id of opponent. */
   int m_opicbase = OP_NORMAL;
   public String m_fn;
   boolean m_menuShow;
   // Table half extents in world units.
   static final int PX = 1110016;
   static final int PY = 45056;
   static final int PZ = 2256896;
   String m_pin;
   /** RGB color. */
   static final int MENUCOLORBG = 0x80404080;
   static final String[] m_ballName = { "Yellow ", "Green ", "Brown ", "Blue ", "Pink ", "Black " };
   byte[] m_prefs;
   boolean m_player;
   Vphysics m_physics;
   boolean m_play8ball;
   boolean m_playAgain;
   boolean m_ballOnColor;

   Ball m_cueball;
   Ball[] m_balls;
   Vtext m_prompt;
   Vtext m_score1;  // Player or Solids
   Vtext m_score2;  // Opponent or Stripes
   int m_scoredif;
   int m_scoredif0;
   Vdecal m_shadowDecal;
   V3dView m_table;
   Vmenu m_menu;
   /** X, y spin. */
   int m_spindx, m_spindy;
   /** Xz spin at impact. */
   int m_spinx, m_spinz;
   boolean m_reset;
   int m_keyTries;
   int m_level;
   Vilib m_lib;
   Vsprite m_opponent;
   Vsprite m_pointer;
   int m_aimAt;
   /** ms time opponent last got face. */
   int m_facetime;
   boolean m_9ballHit, m_9ballFoul;
   int m_lowBall;
   int m_bestDist;
   /** Timer for last key. */
   int m_keyTime;
   /** Last key pressed. */
   char m_keyLast;
   /** Camera to pivot distance. */
   int m_camdist;
   boolean m_breakView;
   Vsprite m_cue;
   boolean m_playScratch;
   /** Ball angle to hole. */
   int m_holeAngle;
   boolean m_playBreak;
   int m_pocketed;
   int m_game;
   int m_cueAngle;
   boolean m_started;
   int m_firstHit;
   boolean m_playStripes, m_playSolids;
   int m_breakWidth, m_breakHeight;
   int[] m_breakRgb, m_breakZbuf;
   boolean m_applet;
   int m_breakCsum;
   int m_state;

   void about(){
      Vsprite p=new Vsprite();
      p.setZ(-2);
      p.setColor(MENUCOLORBG);

      String c="Copyright 2017 Example Games";
      p.m_width=Vtext.getFontDefault().stringWidth(c)+24;
      p.addCenterBs(" ");
      p.addCenterBs("Shanghai Snooker 1.0.5");
      p.addCenterBs("Lite");
      p.addCenterBs("Plays up to 10 points");
      p.addCenterBs("Buy full version for more");
      p.addCenterBs(c);
      p.addCenterBs("All rights reserved");
      p.addCenterBs("support@games.example");
      p.addCenterBs(" ");

      addCenter(p);

      while(isRunning()&&!keyAny()&&!screenResize())
         {
         renderWait();
         }

      p.off();
      p.removeAll();
      }

   /** Rotate to aim at next ball. */
   void aimAt(int dir)
      {
      Ball p;
      do{
         m_aimAt+=dir;
         if(m_game==G_SNOOKER){
            if(m_ballOnColor){
               if(m_aimAt<15)
                  m_aimAt=BALLN-1;
               else if(m_aimAt>=BALLN)
                  m_aimAt=15;
               }else{
               if(m_aimAt<0)
                  m_aimAt=14;
               else if(m_aimAt>=15)
                  m_aimAt=0;
               }
            }else{
            if(m_aimAt<0)
               m_aimAt=BALLN-1;
            else if(m_aimAt>=BALLN)
               m_aimAt=0;
            }
         p=m_balls[m_aimAt];
         }while(!p.isLinked());

      int bx=p.m_wx;
      int bz=p.m_wz;
      cueAngle(angleBetween(m_cueball,bx,bz));
      ballPrompt(m_aimAt);
      if(!m_breakView){
         m_heading=m_cueAngle;
         lookAt();
         }
      }

   int angleBetween(Vsprite a,int x,int z){
      return fatan2(x-a.m_wx,z-a.m_wz);
      }

   int angleBetween(Vsprite a,Vsprite b){
      return angleBetween(a,b.m_wx,b.m_wz);
      }

   void ballColor(int i,int rgb){
      m_balls[i].m_color=rgb;
      }

   void ballInHand(){
      prompt("Ball In Hand");
      menuOff();
      breakViewSettings();
      m_cue.off();
      Ball b=m_cueball;
      while(isRunning()){
         screenResize();
         char key=keyGet();
         if(!NODRAG&&(m_dragx!=0||m_dragy!=0)){
            m_mousex+=m_dragx;
            m_mousey+=m_dragy;
            m_dragx=0;
            m_dragy=0;
            Vector v1=mouseToWorld();
            b.m_wx=v1.m_x;
            b.m_wz=v1.m_z;
            }
         if(key=='\u0005'&&(m_mousex!=0||m_mousey!=0)){
            Vector v1=mouseToWorld();
            b.m_wx=v1.m_x;
            b.m_wz=v1.m_z;
            }
         if(keyPress(key,'\u0001')||keyPress(key,'4'))
            b.m_wx-=MOVE;
         else
            if(keyPress(key,'\u0002')||keyPress(key,'6'))
               b.m_wx+=MOVE;
         if(keyPress(key,'\u0003')||keyPress(key,'2'))
            b.m_wz+=MOVE;
         else
            if(keyPress(key,'\u0004')||keyPress(key,'8'))
               b.m_wz-=MOVE;
         if(b.m_wx<-PX)
            b.m_wx=-PX;
         else
            if(b.m_wx>PX)
               b.m_wx=PX;
         if(m_game==G_SNOOKER){
            if(b.m_wz>BAULKZ)
               b.m_wz=BAULKZ;
            if(fdist(b.m_wx,b.m_wz-BAULKZ)>BAULKR)
               {
               b.m_wx=0;
               b.m_wz=-1495040;
               }
            }
         else
            {
            int z0=PSTRING;
            if(m_game==G_PRACTICE||m_game==G_9BALL)
               if(!m_playBreak)
                  z0=PZ;
            if(b.m_wz>z0)
               b.m_wz=z0;
            else
               if(b.m_wz<-PZ)
                  b.m_wz=-PZ;
            }
         ballPlace(b,b.m_wx,b.m_wz);

         if(key=='\u0005'||key=='\u0006'||key=='\b'||key=='\n'||key==' '||key=='0'||key=='5'||key=='*')
            break;

         if(!b.isLinked())
            add(b);
         else
            b.off();
         render();
         waitMs(1000/16);
         }
      m_prompt.off();

      if(!b.isLinked())
         add(b);

      bestShot();

      m_cue.setWxyz(b.m_wx,PY,b.m_wz);
      cueRotate(0);
      add(m_cue);

      m_heading=m_cueAngle;
      lookAt0();

      renderWait();
      menuGameShow();
      }

   int ballIntersect(Ball p,int x,int z){
      for(int i=0;i<BALLN;i++){
         Ball b=m_balls[i];
         if(b!=p&&b.isLinked()){
            int dx=b.m_wx-x;
            int dz=b.m_wz-z;
            if(fmul(dx,dx)+fmul(dz,dz)<165888){
               return i;
               }
            }
         }
      return -1;
      }

   void ballPlace(Ball p,int x,int z)
      {
      p.setVelocity(0,0,0);
      while(ballIntersect(p,x,z)!=-1)
         z+=MOVE;
      if(z>PZ)
         z=PZ;

      p.setWxyz(x,PY,z);
      }

   private void ballPos(int i,int x,int z){
      Ball p=m_balls[i];
      ballPlace(p,x,z);
      add(p);
      }

   private void ballPrompt(int bi){
      if(m_game==G_SNOOKER){
         if(bi<15)
            prompt("Red");
         else
            prompt(m_ballName[bi-15]);
         }else if(m_game!=G_PRACTICE){
         prompt("Ball ",bi+1);
         }
      }

   /** Returns ball to shoot next. */
   int bestShot()
      {
      int bmin=-1;
      int x0=0;
      int n=BALLN;

      if(m_game==G_SNOOKER){
         if(m_lowBall>=15){
            m_ballOnColor=true;
            x0=m_lowBall;
            n=x0+1;
            }else if(m_ballOnColor){
            x0=15;
            n=BALLN;
            }else{
            x0=0;
            n=15;
            }
         }else{
         if(m_game==G_8BALL){
            if(m_playStripes){
               if(m_player){
                  x0=8;
                  n=BALLN;
                  }else{
                  x0=0;
                  n=7;
                  }
               }else if(m_playSolids){
               if(m_player){
                  x0=0;
                  n=7;
                  }else{
                  x0=8;
                  n=BALLN;
                  }
               }
            int balli;
            for(balli=x0;balli<n;balli++){
               if(m_balls[balli].isLinked())
                  break;
               }
            if(balli==n){
               x0=7;
               n=7+1;
               }
            }else if(m_game==G_9BALL)
            {
            x0=m_lowBall;
            n=m_lowBall+1;
            }
         }

      int dmin=Integer.MAX_VALUE;
      int scoremin=Integer.MAX_VALUE;
      int bx=0;
      int bz=0;

      for(int balli=x0;balli<n;balli++)
         {
         Ball b=m_balls[balli];
         if(b.isLinked())
            {
            if(dmin==Integer.MAX_VALUE)
               {
               dmin=Integer.MAX_VALUE-1;
               bmin=balli;
               bx=b.m_wx;
               bz=b.m_wz;
               if(m_level==0&&m_scoredif<0){
                  if(m_game!=G_9BALL)
                     if(fran()<16384)
                        break;
                  }
               }

            for(int hole=0;hole<HOLEN;hole++)
               {
               int d=clearShotToHole(b,hole);
               if(d!=Integer.MAX_VALUE)
                  {
                  int x=b.m_wx;
                  int z=b.m_wz;

                  if(!m_player)
                     {
                     int a=m_holeAngle+16384;
                     if(!m_player){
                        if(m_level<3&&m_scoredif<=-m_level)
                           {
                           int dg=(3-m_level)*4*91;
                           if(m_game==G_9BALL)
                              dg=dg>>1;
                           a+=franRange(-dg,dg);
                           }
                        }

                     x+=fmul(73728,fsin(a));
                     z+=fmul(73728,fcos(a));

                     }

                  if(clearShot(m_cueball,b,x,z))
                     {
                     int a=angleBetween(m_cueball,x,z);
                     int da=(m_holeAngle-a)&0x7FFF;
                     if(da>16384)
                        da=32768-da;

                     if(da>4095)
                        d+=SOUNDSPEED;

                     if(da<5460)
                        {
                        d+=Vector.magnitudeApprox(m_cueball.m_wx-x,0,m_cueball.m_wz-z);
                        if(!m_player){
                           int score=simulate(x,z,d);
                           if(score==Integer.MAX_VALUE&&m_game==G_9BALL){
                              m_spindx=1;
                              score=simulate(x,z,d);
                              if(score!=Integer.MAX_VALUE){
                                 if(score<scoremin)
                                    m_spindx=1;
                                 }
                              }
                           if(score<d)
                              {
                              if(score<scoremin)
                                 {
                                 dmin=d+1;
                                 scoremin=score;
                                 }
                              }else
                              d=score;
                           }
                        if(d<dmin){
                           dmin=d;
                           bmin=balli;
                           bx=x;
                           bz=z;
                           }
                        }
                     }
                  }
               }
            }
         }

      m_aimAt=bmin;
      if(bmin!=-1){
         if(dmin>=Integer.MAX_VALUE-1)
            {
            dmin=franRange(844800,1351680);

            if(!m_player&&m_game==G_9BALL)
               {
               Ball b=m_balls[bmin];
               int x1=b.m_wx;
               int z1=b.m_wz;
               if(!clearShot(m_cueball,b,x1,z1)){
                  // Try a bank shot off the side rail, then off the end rail.
                  int x2;
                  if(x1>0)
                     x2=PX+(PX-x1);
                  else
                     x2=-PX-(PX+x1);
                  int z2=z1;
                  if(clearShot(m_cueball,b,x2,z2)&&simulate(x2,z2,dmin)!=Integer.MAX_VALUE){
                     bx=x2;
                     bz=z2;
                     }else{
                     if(z1>0)
                        z2=PZ+(PZ-z1);
                     else
                        z2=-PZ-(PZ+z1);
                     x2=x1;
                     if(clearShot(m_cueball,b,x2,z2)&&simulate(x2,z2,dmin)!=Integer.MAX_VALUE)
                        {
                        bx=x2;
                        bz=z2;
                        }
                     }
                  }
               }
            }
         m_bestDist=dmin;
         cueAngle(angleBetween(m_cueball,bx,bz));
         }

      return bmin;
      }

   /** True = break view, false = play view. */
   void breakSwap(boolean breakView){
      m_breakView=breakView;
      if(m_width>=800){
         if(m_breakRgb!=null&&m_breakWidth==m_width&&m_breakHeight==m_height){
            int[] t=m_breakRgb;
            m_breakRgb=m_table.m_rgb;
            m_table.m_rgb=t;
            t=m_breakZbuf;
            m_breakZbuf=m_table.m_zbuf;
            m_table.m_zbuf=t;
            if(breakView){
               m_table.m_csum=m_breakCsum;
               viewCopy(m_table);
               m_table.m_upn=0;
               }
            redraw();
            }else if(!breakView){
            int sz=m_table.m_rgb.length;
            m_breakRgb=new int[sz];
            m_breakZbuf=new int[sz];
            m_breakWidth=m_width;
            m_breakHeight=m_height;
            m_breakCsum=m_table.m_csum;
            System.arraycopy(m_table.m_rgb,0,m_breakRgb,0,sz);
            System.arraycopy(m_table.m_zbuf,0,m_breakZbuf,0,sz);
            }
         }
      }

   void breakView(){
      if(m_child==m_table){
         m_child=m_table.m_sibling;
         m_table.m_parent=null;
         redraw(0,0,m_width,m_height);
         }
      removeAll();
      add(m_table);

      m_lowBall=0;
      m_ballOnColor=false;
      if(m_game==G_9BALL){
         int[] permute={ 0, 1, 2, 3, 8, 5, 6, 7, 4 };
         for(int rpt=0;rpt<3;rpt++){
            for(int i=1;i<8;i++){
               if(i!=4){
                  int j=franRange(i+1,8);
                  if(j!=4){
                     int t=permute[i];
                     permute[i]=permute[j];
                     permute[j]=t;
                     }
                  }
               }
            }
         int balli=0;

         int z=1128448;
         for(int rowi=0;rowi<5;rowi++){
            int row=rowi;
            if(row==3)
               row=1;
            else
               if(row==4)
                  row=0;
            int x=-row*(BALLRAD+franRange(0,4096));
            for(int col=0;col<=row;col++,balli++)
               {
               Ball p=m_balls[permute[balli]];
               p.setWxyz(x,PY,z);
               p.setVelocity(0,0,0);
               add(p);
               x+=73728+franRange(0,8192);
               }
            z+=73728+franRange(0,8192);
            }
         }else if(m_game==G_SNOOKER)
         {
         int balli=0;
         int z=1239040;
         for(int row=0;row<5;row++)
            {
            int x=-row*(BALLRAD+franRange(0,4096));
            for(int col=0;col<=row;col++,balli++)
               {
               Ball p=m_balls[balli];
               p.setWxyz(x,PY,z);
               p.setVelocity(0,0,0);
               add(p);
               x+=73728+franRange(0,8192);
               }
            z+=73728+franRange(0,8192);
            }
         for(int bi=15;bi<=20;bi++){
            spotColor(bi);
            }
         }else{
         int[] permute=new int[BALLN];
         for(int i=0;i<BALLN;i++)
            permute[i]=i;
         int z=1128448;
         int balli=0;
         for(int row=0;row<5;row++)
            {
            int x=-row*(BALLRAD+franRange(0,4096));
            for(int col=0;col<=row;col++,balli++)
               {
               Ball p=m_balls[permute[balli]];
               p.setWxyz(x,PY,z);
               p.setVelocity(0,0,0);
               add(p);
               x+=73728+franRange(0,8192);
               }
            z+=73728+franRange(0,8192);
            }
         }

      if(m_game==G_SNOOKER)
         spotCueball();
      else
         m_cueball.setWxyz((m_game==G_SNOOKER?131072:0)+franRange(-NUDGE,NUDGE),PY,CUEZ);
      m_cueball.setVelocity(0,0,0);
      add(m_cueball);

      m_cue.setWxyz(m_cueball.m_wx,PY,m_cueball.m_wz);
      cueRotate(-m_cueAngle);
      add(m_cue);

      m_player=true;
      m_play8ball=false;
      m_playAgain=false;
      m_playBreak=true;
      m_playScratch=false;
      m_playSolids=false;
      m_playStripes=false;

      if(m_game==G_8BALL)
         m_score1.setText("Solids ");
      else
         m_score1.setText("");
      m_score1.setNumber(0);
      m_score1.setXyi(SCOREINSETX,SCOREINSETX);
      addTail(m_score1);
      m_score2.setNumber(0);
      if(m_game==G_8BALL)
         m_score2.setText("Stripes ");
      else
         m_score2.setText("");
      score2Layout();
      if(m_game!=G_PRACTICE)
         addTail(m_score2);
      m_scoredif=0;
      m_scoredif0=0;

      turn();

      prefBallSave();

      breakViewSettings();
      }

   void breakViewSettings(){
      m_heading=0;
      setAspect(true);

      if(!m_breakView){
         breakSwap(true);
         }
      }

   /** Returns true if no ball other than b0 and b1 blocks the line from b0 to x1,z1. */
   boolean clearShot(Ball b0,Ball b1,int x1,int z1){
      int x0=b0.m_wx;
      int z0=b0.m_wz;
      for(int balli=0;balli<BALLN;balli++){
         Ball p=m_balls[balli];
         if(p.isLinked()&&p!=b0&&p!=b1){
            if(Ball.distanceSquaredToLine(p.m_wx,p.m_wz,x0,z0,x1,z1)<=165888){
               return false;
               }
            }
         }
      return true;
      }

   boolean clearShotToBall(Ball b0,Ball b1){
      return clearShot(b0,b1,b1.m_wx,b1.m_wz);
      }

   int clearShotToHole(Ball b0,int hole)
      {
      int x1=0;
      int z1=0;
      switch(hole)
         {
      case 0:
         x1=-1179648;
         z1=2310144;
         break;
      case 1:
         x1=1179648;
         z1=2310144;
         break;
      case 2:
         x1=-1179648;
         z1=0;
         break;
      case 3:
         x1=1179648;
         z1=0;
         break;
      case 4:
         x1=-1179648;
         z1=-2310144;
         break;
      case 5:
         x1=1179648;
         z1=-2310144;
         break;
      default:
         break;
         }

      /* Side pockets only accept balls coming in at a steep enough angle. */
      if(clearShot(b0,null,x1,z1)){
         int a=angleBetween(b0,x1,z1);
         m_holeAngle=a;
         if(a<0)
            a=-a;
         if(hole!=2&&hole!=3||(a>=CAMDEGT*3/2&&a<=CAMDEGT*9/2))
            return Vector.magnitudeApprox(b0.m_wx-x1,0,b0.m_wz-z1);
         }

      // Try the hole mirrored across a side rail, then across an end rail.
      int x2;
      if(x1>0)
         x2=-3330048-x1;
      else
         x2=3330048-x1;
      int z2=z1;
      if(clearShot(b0,null,x2,z2)){
         m_holeAngle=angleBetween(b0,x2,z2);
         return Vector.magnitudeApprox(b0.m_wx-x2,0,b0.m_wz-z2);
         }

      if(z1>0)
         z2=-6770688-z1;
      else
         z2=6770688-z1;
      x2=x1;
      if(clearShot(b0,null,x2,z2)){
         m_holeAngle=angleBetween(b0,x2,z2);
         return Vector.magnitudeApprox(b0.m_wx-x2,0,b0.m_wz-z2);
         }

      return Integer.MAX_VALUE;
      }

   final void click(){
      if(Vmenu.m_mouse)
         sound("click");
      }

   void cueAngle(int angle){
      m_cueAngle=0;
      cueRotate(angle);
      }

   void cueMove(int z){
      Vector v1=m_tv;
      v1.set(0,0,z);
      m_cue.rotate(v1);
      m_cue.m_wx+=v1.m_x;
      m_cue.m_wy+=v1.m_y;
      m_cue.m_wz+=v1.m_z;
      }

   void cueRotate(int rot)
      {
      m_cueAngle+=rot;
      m_cueAngle&=0x7FFF;
      m_cue.identity();
      m_cue.translate(0,0,-CUELENGTH);
      m_cue.rotateX(-546);
      m_cue.rotateY(-m_cueAngle);
      if(m_player&&m_level==0)
         {
         int x0=m_cueball.m_wx;
         int z0=m_cueball.m_wz;
         int sin=fsin(m_cueAngle);
         int cos=fcos(m_cueAngle);
         int di=4513792;
         int x1=x0+fmul(di,sin);
         int z1=z0+fmul(di,cos);
         boolean show=false;
         for(int i=0;i<BALLN;i++)
            {
            Ball p=m_balls[i];
            if(p.isLinked())
               {
               int d=Ball.distanceSquaredToLine(p.m_wx,p.m_wz,x0,z0,x1,z1);
               if(d<165888)
                  {
                  if(clearShotToBall(m_cueball,p)){
                     int a=fasin(fdiv(fsqrtl(d),73728));
                     int ba=angleBetween(m_cueball,p);
                     int da=ba-m_cueAngle;
                     if(da<-16380)
                        da+=32760;
                     else if(da>16380)
                        da-=32760;
                     if(da>-3640&&da<3640){
                        if(da<0)
                           a=-a;
                        m_pointer.setWxyz(p.m_wx,p.m_wy,p.m_wz);
                        m_pointer.identity();
                        m_pointer.scale(10922);
                        m_pointer.rotateY(-ba-a);
                        if(!m_pointer.isLinked())
                           addTail(m_pointer);
                        show=true;
                        ballPrompt(i);
                        }
                     }
                  }
               }
            }
         if(!show){
            m_prompt.off();
            m_pointer.off();
            }
         }

      if(!m_breakView){
         int d=(m_heading-m_cueAngle)&0x7FFF;
         boolean follow;
         if(m_mousex!=0)
            follow=d<=32768-CAMDEGT&&d>=CAMDEGT;
         else
            follow=d<=32768-CAMDEGK&&d>=CAMDEGK;
         if(follow){
            m_heading=m_cueAngle;
            lookAt();
            }
         }
      }

   void cueShoot(char key0)
      {
      m_reset=false;
      m_playScratch=false;
      m_pocketed=0;
      m_9ballHit=false;
      m_9ballFoul=false;
      m_firstHit=-1;

      int t;

      int d=0;
      int sin=fsin(m_cueAngle);
      int cos=fcos(m_cueAngle);

      int dx=m_spindx;
      int dy=m_spindy;

      if(m_player)
         {
         if(key0=='\u0005'&&m_mousey!=0)
            {
            boolean spin=false;
            int mx=m_mousex;
            int my=m_mousey;
            int cx;
            int cy;
            int cz;
            for(d=0;;)
               {
               t=m_tlast;
               if(t>100)
                  t=100;

               cx=m_cueball.m_wx;
               cy=PY;
               cz=m_cueball.m_wz;

               if(dx!=0)
                  {
                  cx+=dx*cos>>1;
                  cz-=dx*sin>>1;
                  }
               else
                  {
                  cy+=32768*dy/2;
                  }

               if(spin)
                  {
                  int drx=m_dragx;
                  if(drx<0)
                     drx=-drx;
                  int dry=m_dragy;
                  if(dry<0)
                     dry=-dry;
                  boolean reset=false;
                  if(drx>dry)
                     {
                     if(m_dragx<-1)
                        {
                        if(dx==1)
                           reset=true;
                        else
                           {
                           prompt("Left spin");
                           dx=-1;
                           dy=0;
                           }
                        }
                     else
                        {
                        if(drx>1)
                           {
                           if(dx==-1)
                              reset=true;
                           else
                              {
                              prompt("Right spin");
                              dx=1;
                              dy=0;
                              }
                           }
                        }
                     }
                  else
                     {
                     if(m_dragy<-1)
                        {
                        if(dy==-1)
                           reset=true;
                        else
                           {
                           prompt("Top spin");
                           dx=0;
                           dy=1;
                           }
                        }
                     else
                        {
                        if(dry>1)
                           {
                           if(dy==1)
                              reset=true;
                           else
                              {
                              prompt("Back spin");
                              dx=0;
                              dy=-1;
                              }
                           }
                        }
                     }
                  if(reset)
                     {
                     prompt("No spin");
                     dx=0;
                     dy=0;
                     }
                  mx+=m_dragx;
                  my+=m_dragy;
                  m_dragx=0;
                  m_dragy=0;

                  m_cue.setWxyz(cx,cy,cz);
                  cueMove(-d);

                  m_spindx=dx;
                  m_spindy=dy;
                  }
               else
                  {
                  if(m_dragy!=0)
                     {
                     t=m_dragy*t*(m_width<320?256:128);
                     d+=t;
                     if(d>1048576)
                        {
                        t-=d-1048576;
                        d=1048576;
                        }
                     if(d<0)
                        {
                        if(d<-32768&&m_dragx>=-1&&m_dragx<=1)
                           {
                           prompt("No spin");
                           spin=true;
                           }
                        d=0;
                        m_cue.setWxyz(cx,cy,m_cueball.m_wz);
                        }
                     else
                        cueMove(-t);
                     m_dragy=0;
                     }

                  if(m_dragx!=0)
                     {
                     m_cue.setWxyz(cx,cy,m_cueball.m_wz);
                     cueRotate((-m_dragx<<11)/m_width);
                     cueMove(-d);
                     sin=fsin(m_cueAngle);
                     cos=fcos(m_cueAngle);
                     if(m_breakView){
                        int da=(m_heading-m_cueAngle)&0x7FFF;
                        if(da<=32768-CAMDEGT&&da>=CAMDEGT){
                           breakSwap(false);
                           m_heading=m_cueAngle;
                           lookAt0();
                           }
                        }
                     m_dragx=0;
                     }
                  }

               if(!stepCue()||!keyDown(key0))
                  break;
               }

            m_prompt.off();

            if(m_mousey>=m_height-6)
               d=0;
            if(d<=131072)
               {
               m_cue.setWxyz(cx,cy,cz);
               menuGameShow();

               if(!m_breakView&&m_heading!=m_cueAngle)
                  {
                  m_heading=m_cueAngle;
                  lookAt();
                  }
               return;
               }

            d=d*6;
            if(d>VELMAX)
               d=VELMAX;

            sin=fsin(m_cueAngle);
            cos=fcos(m_cueAngle);
            }
         else
            for(d=0;;)
               {
               t=m_tlast*512;
               char key=keyGet();
               int m=t>>2;
               if(key=='\u0001'||key=='4')
                  {
                  m_cue.m_wx-=fmul(cos,m);
                  m_cue.m_wz+=fmul(sin,m);
                  dx=-1;
                  dy=0;
                  }
               else
                  {
                  if(key=='\u0002'||key=='6')
                     {
                     m_cue.m_wx+=fmul(cos,m);
                     m_cue.m_wz+=fmul(sin,m);
                     dx=1;
                     dy=0;
                     }
                  else
                     {
                     if(key=='\u0003'||key=='2')
                        {
                        m_cue.m_wy+=m;
                        dx=0;
                        dy=1;
                        }
                     else
                        {
                        if(key=='\u0004'||key=='8')
                           {
                           m_cue.m_wy-=m;
                           dx=0;
                           dy=-1;
                           }
                        }
                     }
                  }

               d+=t*6;
               if(d>VELMAX)
                  {
                  d=VELMAX;
                  break;
                  }
               cueMove(-t);

               if(stepCue()&&keyDown(key0))
                  continue;
               break;
               }
         }
      else
         {
         m_prompt.off();
         waitKey(500);
         if(m_display.time()-m_facetime>500)
            opShow(OP_NORMAL);
         int force=m_bestDist;
         force+=(force>>2)+262144;
         if(force>VELMAX)
            force=VELMAX;
         for(;;)
            {
            t=m_tlast*512;
            d+=t*6;
            if(d>VELMAX)
               break;
            cueMove(-t);

            if(stepCue()&&d<force)
               continue;
            break;
            }
         d=force;
         }

      if(m_reset)
         return;

      if(m_player){
         menuOff();
         }

      sound("cue_shoot");

      m_cue.setWxyz(m_cueball.m_wx,PY,m_cueball.m_wz);
      cueRotate(0);
      m_pointer.off();
      m_prompt.off();
      scorePrompt("");

      m_cueball.setVelocity(fmul(sin,d),dy==-1?d>>1:0,fmul(cos,d));

      d=d>>2;
      if(dx!=0){
         m_spinx=fmul(dx*cos,d);
         m_spinz=fmul(dx*sin,d);
         }else if(dy!=0){
         m_spinx=fmul(dy*sin,d);
         m_spinz=fmul(dy*cos,d);
         }

      if(m_width<=360||m_height<=360)
         m_opponent.off();

      for(t=0;step()&&t<500&&!m_offscreen;t+=m_tlast)
         {
         }

      if(!m_reset)
         {
         remove(m_cue);

         while(step()){
            if(m_offscreen&&!m_breakView){
               breakViewSettings();
               }
            }

         while(step())
            {
            }

         m_spindx=0;
         m_spindy=0;
         m_spinx=0;
         m_spinz=0;
         if(!m_reset){
            if(m_game==G_SNOOKER){
               int scor=0;
               if(m_playScratch){
                  scor=-4;
                  }
               if(m_firstHit==-1){
                  foul("No hit foul");
                  scor=-4;
                  }else if(!m_ballOnColor){
                  for(int i=15;i<BALLN;i++){
                     if(pocketed(i)){
                        if(scor==0){
                           foul("Color ball sunk foul");
                           }
                        int foul=-(i-15+2);
                        if(foul<scor)
                           scor=foul;
                        spotColor(i);
                        }
                     }
                  if(m_firstHit<15){
                     if(scor==0)
                        for(int i=0;i<15;i++){
                           if(pocketed(i)){
                              scor++;
                              m_playAgain=true;
                              m_ballOnColor=true;
                              }
                           }
                     }else{
                     prompt("Color ball foul");
                     int foul=-(m_firstHit-15+2);
                     if(foul<scor)
                        scor=foul;
                     }
                  }else{
                  if(m_firstHit<15){
                     prompt("Red ball foul");
                     scor=-1;
                     }
                  boolean red=false;
                  for(int i=0;i<15;i++){
                     if(pocketed(i)){
                        foul("Red ball sunk foul");
                        scor=-1;
                        }else if(m_balls[i].isLinked()){
                        red=true;
                        }
                     }
                  if(m_lowBall>=15&&m_firstHit!=m_lowBall){
                     int foul=-(m_lowBall-15+2);
                     if(scor>foul)
                        scor=foul;
                     }
                  for(int i=15;i<BALLN;i++){
                     if(pocketed(i)){
                        boolean respot=red||m_playScratch;
                        if(m_lowBall>=15&&(i!=m_lowBall||i!=m_firstHit)){
                           int foul=-(m_lowBall-15+2);
                           if(scor>foul)
                              scor=foul;
                           respot=true;
                           }
                        if(scor>=0){
                           scor+=i-15+2;
                           m_playAgain=true;
                           if(red)
                              m_ballOnColor=false;
                           }
                        if(respot||i==BALLN-1&&m_scoredif==0)
                           spotColor(i);
                        }
                     }
                  }

               if(scor<0&&scor>-4)
                  scor=-4;

               if(scor!=0){
                  if(scor<0)
                     score(!m_player,-scor);
                  else
                     score(m_player,scor);
                  if(m_player){
                     if(scor<0)
                        waitMs(1000/10);
                     }else{
                     if(scor<0){
                        opShow(OP_SAD);
                        render();
                        waitMs(1000/10);
                        }else
                        opShow(OP_HAPPY);
                     }
                  }

               if(m_pocketed!=0){
                  for(int i=0;i<BALLN;i++){
                     if(m_balls[i].isLinked()){
                        m_lowBall=i;
                        break;
                        }
                     }
                  }
               }else{
               if(m_game==G_9BALL&&!m_9ballHit&&!m_playScratch)
                  {
                  foul("Low Ball Foul");
                  m_playScratch=true;
                  m_9ballFoul=true;
                  render();
                  waitKey(250);
                  }
               }
            if(m_playScratch){
               m_playAgain=false;
               m_play8ball=false;

               spotCueball();

               if(!m_cueball.isLinked())
                  add(m_cueball);

               int bz=1128448;
               if(m_game==G_SNOOKER){
                  }else if(m_game==G_9BALL)
                  {
                  if((m_pocketed&(1<<8))!=0)
                     {
                     Ball p=m_balls[8];
                     ballPlace(p,franRange(-NUDGE,NUDGE),bz);
                     bz=p.m_wz+73728;
                     add(p);
                     scoreDecrement(m_player);
                     }
                  }
               else
                  {
                  for(int bi=0;bi<BALLN;bi++){
                     if((m_pocketed&(1<<bi))!=0){
                        Ball p=m_balls[bi];
                        ballPlace(p,franRange(-NUDGE,NUDGE),bz);
                        bz=p.m_wz+73728;
                        add(p);
                        if(m_game==G_8BALL)
                           {
                           if(bi<7)
                              {
                              if(!m_playSolids&&!m_playStripes)
                                 scoreDecrement(true);
                              else
                                 scoreDecrement(m_playSolids);
                              }
                           else
                              if(bi>=8)
                              {
                              if(!m_playSolids&&!m_playStripes)
                                 scoreDecrement(false);
                              else
                                 scoreDecrement(m_playStripes);
                              }
                           else
                              scoreDecrement(m_player);
                           }
                        else
                           scoreDecrement(m_player);
                        }
                     }
                  }
               }

            int score=m_score1.getNumber();
            if(score!=0&&eval()){
               unlock();
               if(eval()){
                  noResume();
                  breakView();
                  return;
                  }
               }
            m_playBreak=false;
            if(m_game==G_PRACTICE)
               m_playAgain=true;
            if(!m_playAgain)
               {
               m_player=!m_player;
               m_ballOnColor=false;
               }
            m_spinx=0;
            m_spinz=0;

            prefBallSave();

            if(!m_player&&!m_opponent.isLinked())
               {
               menuOff();
               if(m_game!=G_8BALL||m_playStripes||m_playSolids){
                  m_score1.setAlpha(24576);
                  m_score2.setAlpha(32768);
                  }
               breakViewSettings();
               if(m_scoredif-m_scoredif0>10){
                  opShow(OP_SAD);
                  }else{
                  opShow(OP_NORMAL);
                  }
               render();
               }

            int bi=(m_score1.getNumber()+m_score2.getNumber()>=10)?-1:(m_game==G_STRAIGHT&&(m_score1.getNumber()>=STRAIGHTWIN||m_score2.getNumber()>=STRAIGHTWIN))?-1:bestShot();

            boolean nineBall=m_game==G_9BALL&&!m_balls[8].isLinked();

            if(bi==-1||m_play8ball||nineBall){
               m_display.ads(true);
               if(m_game!=G_PRACTICE){
                  boolean win;
                  if(m_game==G_8BALL){
                     win=m_score1.getNumber()>m_score2.getNumber()&&(!m_player||!m_play8ball);
                     }else if(m_game==G_9BALL)
                     {
                     win=m_player;
                     }else{
                     win=m_scoredif>0;
                     }
                  if(m_play8ball&&bi!=-1)
                     {
                     prompt("8 Ball");
                     }
                  else
                     {
                     if(nineBall&&bi!=-1)
                        {
                        prompt("9 Ball Sunk");
                        }
                     else
                        {
                        m_prompt.off();
                        }
                     }
                  sound("title_music");
                  if(win)
                     opShow(OP_SAD);
                  else
                     opShow(OP_HAPPY);
                  breakViewSettings();
                  topInsert(win);
                  topShow(win);
                  }
               about();

               m_display.ads(false);
               breakView();
               }
            else
               {
               if(m_playAgain){
                  m_playAgain=false;
                  if(m_player&&m_game!=G_PRACTICE)
                     sound("good_shot");
                  }

               turn();

               if(!m_player)
                  prefSave();

               if(m_player){
                  m_heading=m_cueAngle;
                  lookAt0();
                  }else{
                  breakViewSettings();
                  }

               if(m_player)
                  if(m_playScratch)
                     ballInHand();

               if(!m_cue.isLinked())
                  add(m_cue);

               m_cue.setWxyz(m_cueball.getWx(),PY,m_cueball.getWz());
               }
            }
         }

      }

   @Override
   public void destroy()
      {
      V3dModel.destroy();
      Ball.m_material=null;
      Vmenu.m_lib=null;
      m_lib.destroy();
      m_menu.removeAllStar();
      super.destroy();
      m_table.destroy();
      V.m_fsin=null;
      V.m_finv=null;
      Vtext.setFontDefault(null);
      Ball.m_pnormal=null;
      m_cueball.removeAll();
      for(int i=0;i<BALLN;i++)
         m_balls[i].removeAll();
      }

   boolean eval(){
      return false;
      }

   private void foul(String s){
      prompt(s);
      sound("bad_shot_3");
      if(!m_player){
         opShow(OP_SAD);
         }
      }

   boolean gameOver(){
      return !m_started&&prefRead(PREFS_BALL_X)==32767;
      }

   void heading(int angle){
      m_heading+=angle;
      lookAt();
      }

   void help(){
      m_prompt.off();
      m_dragy=0;

      Vtext pt=new Vtext();
      pt.setColor(MENUCOLORBG);
      pt.setZ(-2);
      int w=m_width;
      w=w-(w>>2);
      pt.setWidthHeight(w,0);

      if(Vmenu.m_mouse){
         pt.setFile(m_display,"helptouch.txt");
         }else{
         pt.setFile(m_display,"help.txt");
         }

      w+=12;

      pt.setWidthHeight(w,pt.getHeight());
      addCenter(pt);
      int xs=(pt.getX()>>15)+w-12;

      Vsprite close=new Vsprite();
      close.setImage(m_lib,IHIDE);
      close.setXyi(xs,6);
      close.setZ(-3);
      add(close);

      Vsprite up=new Vsprite();
      up.setImage(m_lib,IUP);
      up.setXyi(xs,64);
      up.setZ(-3);

      Vsprite down=new Vsprite();
      down.setImage(m_lib,IDOWN);
      down.setXyi(xs,m_height-10);
      down.setZ(-3);

      int x=(m_width-w)<<14;
      int y=0;
      pt.setXy(x,y);

      int fh0=Vtext.getFontDefault().getHeight();
      int fh=(m_height/fh0-1)*fh0<<15;

      for(;;){
         if(!isRunning()||screenResize())
            break;

         if(y<0){
            if(!up.isLinked())
               add(up);
            }else{
            up.off();
            }

         int h=(y>>15)+pt.getHeight();
         if(h>m_height){
            if(!down.isLinked())
               add(down);
            }else{
            down.off();
            }

         render();

         waitMs(1000/30);

         char key=keyGet();
         if(m_mousex!=0){
            if(key=='\u0005'){
               boolean scroll=m_mousex>xs-24&&m_mousex<xs+32;
               if(scroll&&up.isLinked()&&m_mousey>=up.m_sy0&&m_mousey<up.m_sy1+24)
                  {
                  key='\u0003';
                  }
               else if(scroll&&down.isLinked()&&m_mousey>down.m_sy0-24&&m_mousey<down.m_sy1+24)
                  {
                  key='\u0004';
                  }
               else if(scroll&&m_mousey>close.m_sy0-6&&m_mousey<close.m_sy1+24){
                  }else{
                  key='\0';
                  }
               }
            if(key!='\0'){
               click();
               m_mousex=0;
               m_dragy=0;
               }
            }
         if(m_wheely!=0){
            m_dragy=m_wheely<<5;
            m_dragx=0;
            m_wheelx=0;
            m_wheely=0;
            }

         if(key=='2'||key=='\u0003'||key=='\u0001')
            {
            if(y<0)
               {
               y+=fh;
               if(y>0)
                  y=0;
               }
            pt.setXy(x,y);
            }
         else if(key=='8'||key=='\u0004'||key=='\u0002')
            {
            if(h>m_height)
               y-=fh;
            pt.setXy(x,y);
            }
         else if(m_dragy!=0)
            {
            y+=m_dragy<<15;
            int lim=(m_height-pt.getHeight())<<15;
            if(y>0)
               y=0;
            else if(y<lim)
               y=lim;
            pt.setXy(x,y);
            m_dragx=0;
            m_dragy=0;
            }
         else
            if(key!='\0')
            break;
         }
      remove(pt);

      close.off();
      up.off();
      down.off();
      }

   void initOnce()
      {
      int msquare=0;
      if(Vmenu.m_mouse){
         if(m_width>=176&&m_height>=176){
            if(m_width>=294&&m_height>=294)
               msquare=72;
            else
               msquare=48;
            }
         }
      m_game=G_SNOOKER;

      Vfont f=new Vfont();
      String fnt;
      if(m_width>=360&&m_height>=360){
         fnt="f25.bin";
         }else if(m_width>=240&&m_height> 160){
         fnt="f16.bin";
         }else{
         msquare=0;
         fnt="f10.bin";
         }

      if(!f.open(m_display,fnt)){
         error(fnt);
         }

      Vtext.setFontDefault(f);
      Vtext.setTextColorDefault(-1);
      Vmenu.setColorDefault(MENUCOLORBG);
      Vsprite.m_inset=2;

      m_lib=new Vilib(m_display,"app",0);
      titleInit();

      m_score1=scoreCard("");
      m_score2=scoreCard("");
      prefLoad();
      m_score1.setXyi(SCOREINSETX,SCOREINSETX);
      score2Layout();

      m_opponent=new Vsprite();
      m_opponent.setZ(-1);

      m_physics=new Vphysics();
      V3dModel.open("p3d",m_lib);

      m_cue=loadModel("cue");
      m_cue.m_3dmodel.m_specular=true;

      m_cueball=new Ball();
      loadModel("ball_42_80",m_cueball);
      m_cueball.m_3dmodel.m_extentRadius=BALLRAD;
      m_cueball.m_3dmodel.m_specular=true;

      shadowBall(m_cueball);
      prefBallRead(m_cueball,0);

      m_balls=new Ball[BALLN];
      for(int i=BALLN-1;i>=0;i--){
         Ball p=new Ball();
         p.m_id=i+1;
         shadowBall(p);
         p.m_3dmodel=m_cueball.m_3dmodel;

         m_balls[i]=p;
         m_physics.add(p);
         prefBallRead(p,i+1);
         if(p.isLinked())
            m_lowBall=i;
         }

      m_cueball.m_color=-1;
      for(int i=0;i<15;i++)
         ballColor(i,0xf04040);
      ballColor(15,0xffff00);
      ballColor(16,0x60a060);
      ballColor(17,0xa52a2a);
      ballColor(18,0x6060a0);
      ballColor(19,0xffc0c0);
      ballColor(20,0x404040);
      m_physics.add(m_cueball);
      if(m_cueball.m_wx==0&&m_cueball.m_wz==0&&m_balls[0].m_wx==0&&m_balls[0].m_wz==0)
         noResume();
      else
         if(!m_player)
         bestShot();

      m_table=new V3dView();
      m_optcop=m_table;
      m_table.m_static=true;
      m_table.setZ(Integer.MAX_VALUE);

      Vsprite p=loadModel("pooltable");
      p.m_3dmodel.scale(31857);
      m_table.add(p);

      p=loadModel("lines");
      p.m_wz=-1683456;
      p.m_wy+=2293;
      m_table.add(p);

      p=loadModel("room5");
      p.m_3dmodel.scale(114688);
      m_table.add(p);
      p.m_wy=PSTRING;

      m_prompt=new Vtext();
      m_prompt.setFieldWidth(2);

      Vmenu m=new Vmenu();
      m_menu=m;

      if(msquare!=0){
         Vmenu.m_lib=m_lib;
         m.m_square=msquare;
         m.m_color=0;
         m.addTouch('0',IMENU);
         m.addTouch('2',IUP);
         m.addTouch('1',IPLUS);
         m.addTouch('8',IDOWN);
         m.addTouch('7',IMINUS);
         m.addTouch('4',ILEFT);
         m.addTouch('6',IRIGHT);
         m.addTouch('5',ISELECT);
         }else{
         m.add("0 Menu");
         m.addIcon("2 Up",IUP);
         m.addIcon("8 Down",IDOWN);
         m.addIcon("4 Left",ILEFT);
         m.add("5 Shoot");
         m.addIcon("6 Right",IRIGHT);
         m.add("1 In");
         m.add("7 Out");
         if(!Vmenu.m_mouse){
            m.add("3 Raise");
            m.add("9 Lower");
            }
         if(Vmenu.m_mouse)
            mend(m);
         }

      m_pointer=new Vsprite();
      m_pointer.m_3dmodel=m_cue.m_3dmodel;
      }

   boolean keyAny()
      {
      char ch=keyGet();
      if(ch!='\0'&&ch>='\u0005')
         {
         if(m_mousex!=0)
            click();
         return true;
         }
      return false;
      }

   void lookAt()
      {
      if(m_breakView)
         breakSwap(false);
      lookAt(m_cueball.m_wx,m_cueball.m_wy,m_cueball.m_wz);
      }

   void lookAt0()
      {
      m_pitch=PITCH_CLOSE;
      m_camdist=4325376;
      lookAt();
      }

   void lookAt(int x,int y,int z)
      {
      setCameraMatrix();
      Vector v1=m_tv;
      v1.set(0,0,m_camdist);
      rotate(v1);
      m_wx=v1.m_x+x;
      m_wy=v1.m_y+y;
      m_wz=z-v1.m_z;
      }

   /** Rebuilds the menu items as image buttons for touch or large screens. */
   void mend(Vmenu m){
      if(!Vmenu.m_mouse&&m_width<1024)
         return;
      Vsprite selected=m.getSelected();
      Vsprite p=m.m_child;
      m.m_child=null;

      m.m_color=0;

      int w=m.m_width;

      int pic=BLUEBUTTON120;
      if(w>120)
         pic=BLUEBUTTON50;

      int h=m_height;
      if(h>m_width)
         h=m_width;

      int vscale=((h-ADHEIGHT)<<15)/m.m_height;
      if(vscale<32768)
         vscale=32768;
      else if(vscale>98304)
         vscale=98304;

      while(p!=null){
         Vsprite root=new Vsprite();
         root.m_id=p.m_id;
         m.addTail(root);

         if(p==selected){
            selected=null;
            m.m_selected=root;
            }

         Vsprite q=new Vsprite();
         q.setImage(m_lib,pic);

         w=q.m_width;
         m.m_width=q.m_width;

         root.m_width=w;
         root.m_height=q.m_height;
         int y=fmul(vscale,p.m_sy);
         y>>=15;
         root.setXyi(0,y);

         y+=q.m_height;
         m.m_height=y;

         Vsprite next=p.m_sibling;
         int img=p.m_libi;
         int yadjust=0;
         if(img!=-1){
            int alpha=p.m_alpha;
            p.m_parent=null;
            int id=p.m_id;
            p=new Vsprite();
            p.m_id=id;
            p.setImage(m_lib,img);
            p.m_alpha=alpha;
            }else{
            yadjust=-1;
            }

         p.setXyi(w-p.m_width>>1,(q.m_height-p.m_height+1>>1)+yadjust);
         q.setZ(1);
         root.add(q);

         p.m_parent=null;
         root.add(p);

         p=next;
         }
      }

   /** Returns char not consumed by the menu. */
   char menuGame(char key0)
      {
      char c='\0';
      char key=menuKey(m_menu,key0);
      switch(key)
         {
      case '\u0003':
      case '\u0004':
         break;
      case '\u0006':
      case '\b':
      case '0':
         menuMain(key=='\b',false);
         m_menuShow=false;
         menuGameShow();
         break;
      case '\n':
      case ' ':
      case '5':
         m_mousey=0;
         c=key0;
         break;
      case 'h':
         m_menuShow=false;
         menuGameShow();
         break;
      default:
         c=key;
         break;
         }
      return c;
      }

   /** Position menu according to state. */
   private final void menuGameShow(){
      Vmenu m=m_menu;
      if(m!=null){
         int msq=m.m_square;
         if(msq==0){
            if(m.selectedOrdinal()==0){
               m.select('9');
               }
            }
         int x,y;
         if(msq!=0){
            x=0;
            m.resize(m_width,m_height);
            if(!m.isLinked())
               add(m);
            }else{
            x=m_width-m.getWidth();
            }
         if(m_menuShow){
            y=m_height-m.getHeight();
            }else{
            if(msq!=0){
               int xoff=m.m_child.m_sx>>15;
               m.m_child.setXyi(xoff,0);

               m.m_width=msq;
               y=m_height-msq-xoff;
               }else{
               y=m_height-m.m_child.getHeight()-(m.m_child.m_sy>>14);
               }

            }
         if(msq==0){
            if(!m.isLinked())
               add(m);
            }

         m.setXyi(x,y);
         }
      }

   /** Returns char not consumed by the menu. */
   char menuKey(Vmenu m,char key0)
      {
      if(m_wheely!=0&&key0=='\0'){
         if(m_wheely<0)
            key0='\u0003';
         else
            key0='\u0004';
         m_mousex=0;
         m_mousey=0;
         m_wheelx=0;
         m_wheely=0;
         }
      char key=m.key(key0,m_mousex,m_mousey);
      if(key0=='\u0005'&&m_mousex!=0&&m.m_color==0&&m.m_square==0){
         int mx=m_mousex;
         int my=m_mousey;
         while(keyDown('\u0005')&&isRunning()&&!screenResize()){
            mx=m_mousex;
            my=m_mousey;
            m.fade(mx,my);
            renderWait();
            }
         key=m.key('\u0005',mx,my);
         if(key>=' ')
            click();
         m_mousex=0;
         m_mousey=0;
         m_dragx=0;
         m_dragy=0;
         }else
         if(key>=' '&&(m_mousex!=0||m_mousey!=0))
         {
         if(key0=='\u0005')
            click();
         render();
         while(keyGet()!='\0')
            {
            }
         m_mousex=0;
         m_mousey=0;
         m_dragx=0;
         m_dragy=0;
         }

      return key;
      }

   void menuMain(boolean back,boolean bundo){
      m_display.ads(true);
      boolean bunlock=eval();

      int i=0;

      m_menu.off();

      Vmenu m=new Vmenu();
      m.add("New Game");
      m.select('N');
      if(!gameOver()){
         m.add("Resume");
         m.select('R');
         }
      if(i!=0){
         m.add("Undo Shot");
         }
      if(m_soundOff)
         m.add("Sound: Off");
      else
         m.add("Sound: On");

      m.add("Help");
      m.add("About");
      m.add("Buy Full Game");
      if(bunlock)
         m.add("Unlock");
      m.add("Exit");
      if(back)
         m.select('E');

      mend(m);
      addCenter(m);

      while(isRunning()){
         if(screenResize())
            {
            m.off();
            addCenter(m);
            }

         char key=menuKey(m,keyGet());
         switch(key)
            {
         case '\u0006':
         case '0':
         case 'R':
            m_started=true;
            m.off();
            m.removeAllStar();
            m_menuShow=false;
            menuGameShow();
            m_display.ads(false);
            return;
         case '\b':
            if(!back)
               {
               back=true;
               m.select('E');
               break;
               }
            // falls through
         case 'E':
            m_reset=true;
            m_stop=true;
            break;
         case 'A':
            m.off();
            about();
            addCenter(m);
            break;
         case 'B':
            m_display.showUrl("market://details?id=com.example.snookerlite");
            break;
         case 'H':
            m.off();
            help();
            addCenter(m);
            break;
         case 'N':
            {
            m.off();
            m_started=true;
            if(menuSettings()){
               m.removeAllStar();
               return;
               }
            addCenter(m);
            }
            break;
         case 'S':
            {
            m_soundOff=!m_soundOff;
            Vtext ps=m.getSelectedText();
            if(m_soundOff)
               ps.setText("Sound: Off");
            else
               ps.setText("Sound: On");
            if(i==0)
               prefSave();
            }
            break;
         case 'U':
            m.off();
            m.removeAllStar();
            if(i!=0)
               {
               prefBallRestore();
               if(!m_cue.isLinked())
                  add(m_cue);
               m_cue.setWxyz(m_cueball.getWx(),PY,m_cueball.getWz());
               m_prompt.off();
               if(!m_playBreak){
                  m_heading=m_cueAngle;
                  lookAt0();
                  }
               m_reset=true;
               m_started=true;
               m_menuShow=false;
               menuGameShow();
               return;
               }
            if(bunlock)
               unlock();
            return;
         default:
            break;
            }
         renderWait();
         }
      m.off();
      m.removeAllStar();
      }

   void menuOff(){
      if(m_menu.m_square==0){
         m_menu.off();
         }else if(m_menuShow){
         m_menuShow=false;
         menuGameShow();
         m_menuShow=true;
         }
      }

   void menuOpponent(){
      Vmenu m=new Vmenu();
      m.add("Sharon\t$100");
      m.add("Shawn\t$500");
      m.add("Shana\t$1,000");
      m.add("Shemp\t$5,000 ");

      boolean visible=m_opicbase!=0;

      if(visible)
         m.add("Visible: On");
      else
         m.add("Visible: Off");

      m.selectOrdinal(m_level);
      mend(m);

      addCenter(m);
      boolean exit=false;
      while(!exit&&isRunning()){
         if(screenResize())
            {
            m.off();
            addCenter(m);
            }

         char key=menuKey(m,keyGet());

         int level=m.selectedOrdinal();
         if(level>=4)
            level=m_level;
         if(level!=m_level||visible&&m_opicbase==0)
            {
            m_lib.unload(OTHERW_0001,M2_0003);
            m_level=level;
            if(level==0)
               m_opicbase=OP_NORMAL;
            else
               if(level==1)
               m_opicbase=MAN2_0001;
            else
               if(level==2)
               m_opicbase=OTHERW_0001;
            else
               m_opicbase=OTHERM_0001;
            }

         opShow(OP_NORMAL);

         switch(key)
            {
         case '\u0006':
         case '\b':
         case 'S':
            {
            if(!visible)
               m_opicbase=0;
            exit=true;
            }
            break;
         case 'V':
            {
            visible=!visible;
            Vtext ps=m.getSelectedText();
            if(visible)
               ps.setText("Visible: On");
            else
               ps.setText("Visible: Off");
            }
            break;
         default:
            break;
            }
         renderWait();
         }
      m.off();
      m.removeAllStar();
      }

   boolean menuSettings()
      {
      boolean opvis=m_opponent.isLinked();

      opShow(OP_NORMAL);

      Vmenu m=new Vmenu();
      m.add("Snooker",'s');
      m.add("Practice");
      if(m_game==G_STRAIGHT)
         m.select('S');
      else if(m_game==G_8BALL)
         m.select('E');
      else if(m_game==G_9BALL)
         m.select('N');
      else if(m_game==G_SNOOKER)
         m.select('s');
      else
         m.select('P');
      m.add("Opponent");
      m.add("Back");

      mend(m);

      addCenter(m);
      boolean exit=false;
      while(!exit&&isRunning()){
         if(screenResize())
            {
            m.off();
            opShow(OP_NORMAL);
            addCenter(m);
            }

         char key=menuKey(m,keyGet());
         switch(key)
            {
         case '\u0006':
         case '\b':
         case '0':
         case 'B':
            {
            m.off();
            m.removeAllStar();
            if(!opvis)
               m_opponent.off();
            return false;
            }
         case 'E':
            m_game=G_8BALL;
            exit=true;
            break;
         case 'N':
            m_game=G_9BALL;
            exit=true;
            break;
         case 'O':
            {
            m.off();
            menuOpponent();
            addCenter(m);
            }
            break;
         case 'P':
            m_game=G_PRACTICE;
            m_level=0;
            exit=true;
            break;
         case 'S':
            m_game=G_STRAIGHT;
            exit=true;
            break;
         case 's':
            m_game=G_SNOOKER;
            exit=true;
            break;
         default:
            break;
            }
         renderWait();
         }

      sound("title_music_option2");

      m.off();
      m.removeAllStar();
      m_opponent.off();
      m_reset=true;
      breakView();
      m_display.ads(false);
      return true;
      }

   /**
    * Returns world point under the mouse, from the depth buffer. World point may go outside table.
    */
   Vector mouseToWorld()
      {
      int mze=32768;
      int i=(m_mousey*m_width+m_mousex);
      if(i>=0&&i<m_rgb.length)
         {
         int zi=m_zbuf[i];
         if(zi==0)
            mze=0;
         else
            mze=finvd(zi);
         }
      int zd=mze/m_D;
      int mxe=(m_mousex-(m_sox0>>15))*zd;
      int mye=-(m_mousey-(m_soy0>>15))*zd;
      Vmat m=m_mt;
      m.identity();
      m.rotateY(m_heading);
      m.rotateX(m_pitch);
      Vector v1=m_tv;
      v1.set(mxe,mye,mze);
      m.rotateInverse(v1,v1);
      v1.add(m_wx,m_wy,m_wz);
      return v1;
      }

   /** Marks the saved game as not resumable. */
   void noResume(){
      prefWrite(PREFS_BALL_X,32767);
      }

   void opShow(int pic)
      {
      if(m_opicbase==0)
         return;

      if(!m_opponent.isLinked())
         add(m_opponent);
      m_opponent.setImage(m_lib,m_opicbase+(pic-OP_NORMAL));

      int x=m_width;
      int y=m_height;
      int dx=m_opponent.m_width-m_opponent.m_xcenter;
      int dy=m_opponent.m_height-m_opponent.m_ycenter;
      if(dy>y)
         dy=y;
      if(x<=320){
         x+=40;
         if(dy>y)
            dy=y;
         }
      x=x-dx;
      y=y-dy;
      m_opponent.setXyi(x,y);

      m_facetime=m_display.time();
      }

   void pitch(int angle){
      m_pitch+=angle;
      if(m_pitch<PITCHMIN){
         m_pitch=PITCHMIN;
         }else if(m_pitch>8190){
         m_pitch=8190;
         }

      if(m_pitch<=PITCH_CLOSE)
         m_table.setColor(0xff000000);
      else
         m_table.setColor(0);

      lookAt();
      }

   void play()
      {
      if(m_player)
         menuGameShow();

      char key;
      while(isRunning())
         {
         screenResize();

         m_menu.fade(m_mousex,m_mousey);

         key=keyGet();
         if(key=='\0'&&m_player)
            {
            if(keyDown('\u0001'))
               key='\u0001';
            else
               if(keyDown('4'))
               key='4';
            else
               if(keyDown('\u0002'))
               key='\u0002';
            else
               if(keyDown('6'))
               key='6';
            else
               if(keyDown('\u0005')&&m_menuShow)
               {
               Vsprite p=m_menu.getSelected();
               if(p!=null)
                  {
                  key=(char)p.getId();
                  if(key!='4'&&key!='6')
                     key='\0';
                  }
               }
            if(key!='\0')
               {
               if(m_display.time()-m_keyTime<200)
                  key='\0';
               }
            else
               m_keyLast='\0';
            }

         for(;;)
            {
            if(key=='\0')
               {
               if(!m_player&&isRunning())
                  {
                  key='\u0005';
                  }
               else
                  {
                  if(m_wheelx!=0)
                     {
                     cueRotate(m_wheelx*-ROT);
                     m_wheelx=0;
                     }
                  m_wheely=0;
                  renderWait();
                  break;
                  }
               }

            if(key!='\0')
               {
               if(key=='\u0005'&&m_mousex!=0)
                  {
                  if((m_playBreak||m_playScratch||m_game==G_PRACTICE)&&m_cueball.pick(m_mousex,m_mousey,0))
                     key='*';
                  if(m_menu.pick(m_mousex,m_mousey)&&!m_menuShow)
                     {
                     m_mousex=0;
                     m_mousey=0;
                     m_menuShow=true;
                     menuGameShow();
                     key='\0';
                     click();
                     }
                  }

               if(m_menuShow)
                  key=menuGame(key);

               if(key!=m_keyLast)
                  {
                  m_keyLast=key;
                  m_keyTime=m_display.time();
                  }
               }
            switch(key)
               {
            case '\u0001':
            case '4':
               cueRotate(ROT);
               break;
            case '\u0002':
            case '6':
               cueRotate(-ROT);
               break;
            case '\u0003':
            case '2':
               {
               if(!m_breakView)
                  {
                  breakViewSettings();
                  m_aimAt--;
                  }
               aimAt(1);
               }
               break;
            case '\u0004':
            case '8':
               {
               if(m_breakView)
                  {
                  m_heading=m_cueAngle;
                  lookAt0();
                  break;
                  }
               if(m_cueAngle!=m_heading)
                  {
                  m_heading=m_cueAngle;
                  lookAt();
                  break;
                  }

               aimAt(-1);
               }
               break;
            case '\u0005':
            case '\n':
            case ' ':
            case '5':
               select(key);
               break;
            case '\u0006':
            case '\b':
            case '0':
               m_menuShow=true;
               menuGameShow();
               break;
            case '*':
               if(!m_playBreak&&!m_playScratch&&m_game!=G_PRACTICE)
                  break;
               ballInHand();
               break;
            case '+':
            case '1':
               zoom(ZOOM);
               break;
            case '-':
            case '7':
               zoom(-ZOOM);
               break;

            // Pitch
            case '3':
            case 'u':
               pitch(ROTPITCH);
               break;
            case '9':
            case 'd':
               pitch(-ROTPITCH);
               break;

            // Heading
            case 'l':
               heading(-ROTVIEW);
               break;
            case 'r':
               heading(ROTVIEW);
               break;
            default:
               break;
               }
            key=keyGet();
            }
         }
      }

   private boolean pocketed(int balli){
      return (m_pocketed&(1<<balli))!=0;
      }

   void prefBallRead(Ball b,int i)
      {
      int i1=PREFS_BALL_X+(i<<1);
      b.setWxyz(prefReads(i1)<<PREFBITS,PY,prefReads(i1+1)<<PREFBITS);

      if(b.m_wx<3276800)
         add(b);
      }

   /** Restores balls and game state from the saved preferences. */
   void prefBallRestore()
      {
      prefBallRestore1();
      prefsRestore();
      m_playScratch=false;
      m_9ballHit=false;
      m_9ballFoul=false;
      }

   void prefBallRestore1()
      {
      prefBallRead(m_cueball,0);
      m_cueball.setVelocity(0,0,0);
      for(int i=BALLN-1;i>=0;i--)
         {
         Ball b=m_balls[i];
         b.off();
         b.setVelocity(0,0,0);
         prefBallRead(b,i+1);
         if(b.isLinked())
            m_lowBall=i;
         }
      }

   void prefBallSave()
      {
      prefBallWrite(m_cueball,0);
      for(int i=0;i<BALLN;i++)
         {
         prefBallWrite(m_balls[i],i+1);
         }
      prefSaveRam();
      }

   void prefBallWrite(Ball b,int i)
      {
      int i1=PREFS_BALL_X+(i<<1);
      int x=b.m_wx;
      int z=b.m_wz;
      if(!b.isLinked())
         x=3276800;
      prefWrite(i1,x>>PREFBITS);
      prefWrite(i1+1,z>>PREFBITS);
      }

   void prefLoad(){
      m_prefs=new byte[PREFS_N*2];
      if(m_display.prefsRead("shangnhaisnooker",m_prefs)){
         prefsRestore();
         }else{
         noResume();
         }

      if(prefRead(PREFS_PIN)==0){
         int t=0;
         String s=m_display.getPin();
         if(s.length()!=0){
            for(int n=s.length(),i=0;i<n;i++){
               t+=(s.charAt(i)^0x23)<<i;
               }
            }else{
            t=m_display.time();
            }
         prefWrite(PREFS_PIN,0xFFFF&t);
         }

      }

   int prefRead(int i){
      i=i<<1;
      return (m_prefs[i]&0xFF)+(m_prefs[i+1]<<8);
      }

   int prefReads(int i)
      {
      int w=prefRead(i);
      if((w&0x8000)!=0)
         w|=0xFFFF0000;
      return w;
      }

   void prefsRestore(){
      int flags=prefRead(PREFS_FLAGS);
      m_playSolids=(flags&0x100)!=0;
      m_playStripes=(flags&0x80)!=0;
      m_player=(flags&64)!=0;

      int op=flags>>9;
      if(op==1){
         m_opicbase=OP_NORMAL;
         }else if(op==2){
         m_opicbase=MAN2_0001;
         }else if(op==3){
         m_opicbase=OTHERW_0001;
         }else if(op==4){
         m_opicbase=OTHERM_0001;
         }else{
         m_opicbase=0;
         }
      m_game=(flags>>3)&0x7;
      if(m_game==G_SNOOKER){
         m_ballOnColor=m_playSolids||m_lowBall>=15;
         m_playSolids=false;
         }
      m_level=(flags>>1)&3;
      if((flags&1)!=0)
         m_soundOff=true;

      int score=prefRead(PREFS_SCORE1);
      int score2=prefRead(PREFS_SCORE2);
      m_score1.setNumber(score);
      m_score2.setNumber(score2);
      m_scoredif=score-score2;
      m_scoredif0=m_scoredif;

      if(!m_playSolids&&(m_game!=G_8BALL||m_playSolids||m_playStripes))
         {
         if(m_playStripes)
            {
            m_score1.setText("Stripes ");
            m_score2.setText("Solids ");
            }
         else
            {
            m_score1.setText("");
            m_score2.setText("");
            }
         }
      else
         {
         m_score1.setText("Solids ");
         m_score2.setText("Stripes ");
         }
      }

   void prefSave()
      {
      prefSaveRam();

      if(m_playBreak)
         noResume();
      m_display.prefsWrite("shangnhaisnooker",m_prefs);
      }

   void prefSaveRam(){
      int i=0;
      int op=m_opicbase;
      if(op==OP_NORMAL){
         op=1;
         }else if(op==MAN2_0001){
         op=2;
         }else if(op==OTHERW_0001){
         op=3;
         }else if(op==OTHERM_0001){
         op=4;
         }

      int f256=(m_game==G_SNOOKER&&m_ballOnColor)||(m_game==G_8BALL&&m_playSolids)?256:0;
      i=op<<9|f256;

      int flags=((m_playStripes?128:0)|i|(m_player?64:0)|(m_game<<3)|(m_level<<1));
      if(m_soundOff)
         flags|=1;
      prefWrite(PREFS_FLAGS,flags);

      prefWrite(PREFS_SCORE1,m_score1.getNumber());
      prefWrite(PREFS_SCORE2,m_score2.getNumber());
      prefWrite(PREFS_CUEANGLE,m_cueAngle);

      }

   void prefWrite(int i,int w){
      i=i<<1;
      m_prefs[i]=(byte)w;
      m_prefs[i+1]=(byte)(w>>8);
      }

   void prompt(String s){
      m_prompt.setText(s);
      m_prompt.setField(null);
      m_prompt.setXyi(m_width-m_prompt.getWidth()>>1,SCOREINSETX);
      if(!m_prompt.isLinked()){
         addTail(m_prompt);
         }
      }

   void prompt(String s,int n)
      {
      prompt(s);
      m_prompt.setNumber(n);
      }

   void resume()
      {
      setAspect(!m_player);
      add(m_table);
      m_cue.setWxyz(m_cueball.m_wx,PY,m_cueball.m_wz);
      if(m_player)
         cueRotate(prefRead(PREFS_CUEANGLE));
      if(m_player)
         m_heading=m_cueAngle;
      add(m_cue);
      add(m_score1);
      if(m_game!=G_PRACTICE)
         add(m_score2);
      turn();
      if(m_player)
         lookAt0();
      else
         breakViewSettings();

      m_started=true;
      }

   @Override
   public void run(){
      initOnce();

      waitKey(1000);

      if(gameOver()){
         breakView();
         noResume();
         }else{
         resume();
         }

      menuMain(false,false);

      play();

      prefSave();

      destroy();
      m_display.exit();
      m_display=null;
      }

   /** Increments player or opponent score. */
   void score(boolean player){
      if(player){
         m_scoredif++;
         m_score1.increment();
         }else{
         m_scoredif--;
         m_score2.increment();
         score2Layout();
         }
      }

   void score(boolean player,int score){
      if(player){
         m_scoredif+=score;
         m_score1.setNumber(m_score1.getNumber()+score);
         }else{
         m_scoredif-=score;
         m_score2.setNumber(m_score2.getNumber()+score);
         score2Layout();
         }
      }

   void score2Layout(){
      if(m_game==G_8BALL&&!m_playSolids&&!m_playStripes){
         m_score2.setXyi(SCOREINSETX,m_score1.m_height+SCOREINSETX);
         }else{
         m_score2.setXyi(m_width-m_score2.m_width-SCOREINSETX,SCOREINSETX);
         }
      }

   void scoreDecrement(boolean player){
      if(player){
         m_score1.decrement();
         m_scoredif--;
         }else{
         m_score2.decrement();
         score2Layout();
         m_scoredif++;
         }
      }

   Vtext scoreCard(String name)
      {
      Vtext t=new Vtext(name);
      t.setFieldWidth(4);
      return t;
      }

   private void scorePrompt(String s){
      String s1=!m_player?"":s;
      m_score1.setText(s1);
      }

   @Override
   public boolean screenResize(){
      boolean resized=super.screenResize();
      if(resized){
         setAspect(m_breakView);
         if(m_score2!=null)
            {
            score2Layout();
            }
         if(!m_player&&m_opponent!=null)
            {
            opShow(OP_NORMAL);
            }
         if(m_menu!=null&&m_menu.isLinked())
            menuGameShow();
         if(m_prompt!=null&&m_prompt.isLinked()){
            m_prompt.setXyi(m_width-m_prompt.getWidth()>>1,0);
            }
         }
      return resized;
      }

   void select(char key){
      if(m_player&&key=='\u0005'&&m_mousey!=0){
         Vector v1=mouseToWorld();
         int i=ballIntersect(null,v1.m_x,v1.m_z);
         if(i!=-1){
            if(m_game==G_SNOOKER)
               {
               if(i<15)
                  prompt("Red");
               else
                  prompt(m_ballName[i-15]);
               }
            else
               prompt("Ball ",i+1);
            }
         else
            {
            m_prompt.off();
            }

         /* A drag that starts off the table turns the camera instead of the cue. */
         int x=v1.m_x-m_cueball.m_wx;
         int y=v1.m_z-m_cueball.m_wz;
         int a=fatan2(x,y);
         int d=(m_cueAngle-a)&0x7FFF;
         if(i==-1&&(v1.m_x<-CUEWX||v1.m_x>CUEWX||v1.m_z<-CUEWZ||v1.m_z>CUEWZ)&&(d<10920||d>21840))
            {
            for(;;)
               {
               if(!isRunning()||!keyDown('\u0005'))
                  break;
               screenResize();
               renderWait();
               if(m_dragy!=0)
                  {
                  pitch(-m_dragy*ROT);
                  m_dragy=0;
                  }
               if(m_dragx!=0)
                  {
                  heading(-m_dragx*ROT);
                  m_dragx=0;
                  }
               }
            return;
            }

         /*
          * If a ball was clicked, or the point is away from the cue ball on the table, aim the cue at it.
          */
         if(i!=-1||(d<10920||d>21840)&&v1.m_y>=-32768&&v1.m_y<98304&&fdist(x,y)>262144)
            {
            m_cueAngle=0;
            cueRotate(a);
            m_heading=m_cueAngle;

            if(m_breakView)
               lookAt0();
            else
               lookAt();
            if(Vmenu.m_mouse)
               return;
            int t0=m_display.time();
            for(;;)
               {
               if(!isRunning())
                  break;
               screenResize();
               renderWait();
               if(!keyDown('\u0005'))
                  return;
               int t=m_display.time();
               if(t-t0>200)
                  break;
               }
            }
         }
      cueShoot(key);
      }

   void setAspect(boolean breakview)
      {
      if(breakview)
         {
         if(m_width>m_height)
            m_camdist=5505024;
         else
            m_camdist=4194304;
         int t=m_camdist>>1;
         t=t-(t>>2);
         m_camdist+=t;
         }
      int aspect=m_height*32768/m_width;
      if(aspect<=22937){
         setHorizon(21626);
         }else if(aspect<=24576){
         setHorizon(23592);
         }else if(aspect<=32768){
         setHorizon(21299);
         }else{
         setHorizon(19660);
         }

      if(breakview)
         {
         if(aspect<19660){
            m_pitch=PITCH_CLOSE;
            }else if(aspect<24576){
            m_pitch=2457;
            }else if(aspect<32768){
            m_pitch=2730;
            }else if(aspect>49152){
            m_pitch=3276;
            }else{
            m_pitch=3094;
            }
         lookAt(0,PY,CUEZ);
         }
      }

   void setCameraMatrix()
      {
      identity();
      rotateX(m_pitch);
      rotateY(m_heading);
      }

   void shadowBall(Vsprite p)
      {
      V3dMaterial m=V3dModel.lookupMaterial("shadow");
      if(m==null)
         {
         Vpicture pic=m_lib.loadPicture(SHADOW);
         int[] rgb=pic.m_rgb;
         for(int i=rgb.length;--i>=0;)
            rgb[i]<<=24;
         V3dTexture t=new V3dTexture();
         t.set("shadow",rgb,32,32,true);
         m=V3dModel.addMaterial("shadow");
         m.m_texture=t;
         }

      Vdecal d;

      d=m_shadowDecal;
      if(d==null){
         d=new Vdecal();
         m_shadowDecal=d;
         d.set(65536,m.m_mati,-BALLRAD,0,BALLRAD,-BALLRAD,0,-BALLRAD,BALLRAD,0,-BALLRAD,BALLRAD,0,BALLRAD);
         }

      Vsprite s=new Vsprite();
      s.m_3dmodel=d;
      s.setWxyz(0,-BALLRAD,0);
      p.add(s);
      }

   /** Plays the shot with physics and returns its score, lower is better, Integer.MAX_VALUE for a foul. */
   int simulate(int x,int z,int dist){
      if((m_level>=3||m_game==G_STRAIGHT)&&m_scoredif>=-10){
         m_physics.m_noAngularUpdate=true;
         boolean nballHit=m_game!=G_SNOOKER&&m_game!=G_9BALL;
         int score=dist;
         int d=dist+(dist>>2)+262144;
         if(d>VELMAX)
            d=VELMAX;
         int a=angleBetween(m_cueball,x,z);
         int sin=fsin(a);
         int cos=fcos(a);
         m_cueball.setVelocity(fmul(sin,d),0,fmul(cos,d));
         if(m_spindx!=0){
            m_spinx=fmul(m_spindx*cos,d>>2);
            m_spinz=fmul(m_spindx*sin,d>>2);
            }else if(m_spindy!=0){
            m_spinx=fmul(m_spindy*sin,d>>2);
            m_spinz=fmul(m_spindy*cos,d>>2);
            }
         boolean change;
         do{
            m_physics.step(100);
            change=m_cueball.moved();
            if(m_cueball.sunk())
               score=Integer.MAX_VALUE;
            m_cueball.m_bounced=false;
            if(m_cueball.m_collided){
               spin();
               m_cueball.m_collided=false;
               for(int i=0;i<BALLN;i++){
                  if(m_balls[i].m_collided){
                     m_balls[i].m_collided=false;
                     if(!nballHit){
                        nballHit=true;
                        if(m_game==G_SNOOKER){
                           if(m_ballOnColor){
                              if(i<15)
                                 score=Integer.MAX_VALUE;
                              else
                                 if(m_lowBall>=15&&i!=m_lowBall)
                                 score=Integer.MAX_VALUE;
                              }else{
                              if(i>=15)
                                 score=Integer.MAX_VALUE;
                              }
                           }else{
                           if(m_game==G_9BALL)
                              if(i!=m_lowBall)
                              score=Integer.MAX_VALUE;
                           }
                        }
                     }
                  }
               }
            for(int bi=0;bi<BALLN;bi++){
               Ball p=m_balls[bi];
               if(p.moved()){
                  change=true;
                  p.m_bounced=false;
                  p.m_collided=false;
                  if(p.sunk()&&score!=Integer.MAX_VALUE){
                     score=score>>1;
                     if(m_game==G_SNOOKER){
                        if(m_ballOnColor?(bi<15):(bi>=15)){
                           score=Integer.MAX_VALUE;
                           }else if(m_lowBall>=15&&bi!=m_lowBall){
                           score=Integer.MAX_VALUE;
                           }
                        else
                           if(bi>=15)
                           {
                           score/=bi-15+2;
                           }
                        }else if(m_game==G_8BALL){
                        if(bi==7){
                           score=0;
                           int b0=0;
                           int b1=8;
                           if(m_playSolids){
                              b0=8;
                              b1=BALLN;
                              }
                           for(int j=b0;j<b1;j++){
                              if(m_balls[j].m_parent!=null){
                                 score=Integer.MAX_VALUE;
                                 break;
                                 }
                              }
                           }
                        }else if(m_game==G_9BALL){
                        if(bi==8){
                           score=0;
                           }
                        }
                     }
                  }
               }
            }while((change&&score!=Integer.MAX_VALUE));
         prefBallRestore1();
         m_physics.m_noAngularUpdate=false;
         dist=score;
         }
      return dist;
      }

   /** Apply physics spin to cue ball velocity. */
   void spin(){
      m_cueball.m_velocity.add(m_spinx,0,m_spinz);
      m_spindx=0;
      m_spindy=0;
      m_spinx=0;
      m_spinz=0;
      }

   private void spotColor(int balli){
      int x=0;
      int z=0;
      switch(balli){
         case 15:
         x=BAULKR;
         z=BAULKZ;
         break;
         case 16:
         x=-BAULKR;
         z=BAULKZ;
         break;
         case 17:
         z=BAULKZ;
         break;
         case 19:
         z=1110016;
         break;
         case 20:
         z=1839104;
         break;
         default:
         break;
         }
      ballPos(balli,x,z);
      }

   private void spotCueball(){
      if(m_game==G_SNOOKER){
         int x;
         int z;
         do{
            x=franRange(-339968,339968);
            z=-1343488;
            }while(ballIntersect(m_cueball,x,z)!=-1);
         ballPlace(m_cueball,x,z);
         }else{
         ballPlace(m_cueball,franRange(-MOVE,MOVE),CUEZ);
         }
      }

   boolean step(){
      boolean changed=false;
      screenResize();
      char key=keyGet();

      if(key=='\u0005'&&m_mousex!=0){
         if(m_menu.m_square!=0){
            if(m_menu.pick(m_mousex,m_mousey)){
               click();
               key='\u0006';
               }
            }
         }

      m_mousex=0;
      m_mousey=0;

      if(key=='\u0006'||key=='0'||key=='\b')
         menuMain(key=='\b',m_player);

      if(!isRunning())
         {
         m_reset=true;
         }

      if(!m_reset){
         m_physics.step(m_tlast);

         boolean snd=false;

         if(m_cueball.sunk()){
            m_playScratch=true;
            prompt("Scratch");
            if(m_player)
               sound("bad_shot_3");
            else{
               if(m_width>176)
                  opShow(OP_SAD);

               sound("ball_sunk");
               }
            }else{
            if(m_cueball.m_collided){
               spin();

               int ncollide=1;
               m_cueball.m_collided=false;
               for(int i=0;i<BALLN;i++){
                  if(m_balls[i].m_collided){
                     ncollide++;
                     m_balls[i].m_collided=false;
                     if(m_game==G_SNOOKER&&m_firstHit==-1){
                        m_firstHit=i;
                        if(m_ballOnColor){
                           if(i<15){
                              foul("Red ball foul");
                              }else
                              if(m_lowBall>=15&&i!=m_lowBall)
                              foul("Low ball foul");
                           }else{
                           if(i>=15)
                              foul("Color ball foul");
                           }
                        }else{
                        if(m_game==G_9BALL){
                           if(!m_9ballHit){
                              m_9ballHit=true;
                              if(i!=m_lowBall){
                                 foul("Low ball foul");
                                 m_9ballFoul=true;
                                 m_playScratch=true;
                                 }
                              }
                           }
                        }
                     }
                  }
               if(ncollide<=2)
                  {
                  if(m_cueball.m_speed>SOUNDSPEED)
                     soundBkg("ball2ball",500);
                  }
               else
                  sound("cue_break");
               snd=true;
               }
            else
               {
               if(m_cueball.m_bounced)
                  {
                  spin();
                  if(!snd&&m_cueball.m_speed>SOUNDSPEED)
                     soundBkg("ball_hit_rail",RAILTIME);
                  m_cueball.m_bounced=false;
                  }
               }
            }

         for(int bi=0;bi<BALLN;bi++){
            Ball p=m_balls[bi];

            if(p.m_collided){
               p.m_collided=false;
               if(!snd&&p.m_speed>SOUNDSPEED){
                  snd=true;
                  soundBkg("ball2ball",500);
                  }
               }else{
               if(p.m_bounced){
                  if(!snd&&p.m_speed>SOUNDSPEED)
                     soundBkg("ball_hit_rail",RAILTIME);
                  p.m_bounced=false;
                  }
               }

            if(p.sunk()){
               sound("ball_sunk");
               m_pocketed|=1<<bi;
               if(m_game==G_SNOOKER)
                  {
                  if(!m_player&&!m_playScratch){
                     boolean ok=(m_ballOnColor?(bi>=15):(bi<15));
                     if(m_lowBall>=15&&bi!=m_lowBall)
                        ok=false;

                     if(ok){
                        opShow(OP_HAPPY);
                        }else{
                        opShow(OP_SAD);
                        }
                     }
                  }else if(m_game==G_8BALL){
                  if(bi==7){
                     m_play8ball=true;
                     m_playAgain=true;
                     score(m_player);
                     }else{
                     if(m_playBreak){
                        m_playAgain=true;
                        score(bi<=7);
                        }else if(bi<7)
                        {
                        if(!m_playSolids&&!m_playStripes)
                           stripesOrSolids(!m_player);
                        else
                           if(m_playSolids)
                           {
                           if(m_player)
                              m_playAgain=true;
                           score(true);
                           }
                        else
                           {
                           if(!m_player)
                              m_playAgain=true;
                           score(false);
                           }
                        }
                     else
                        {
                        if(!m_playSolids&&!m_playStripes)
                           stripesOrSolids(m_player);
                        else
                           if(m_playStripes)
                           {
                           if(m_player)
                              m_playAgain=true;
                           score(true);
                           }
                        else
                           {
                           if(!m_player)
                              m_playAgain=true;
                           score(false);
                           }
                        }
                     }
                  }
               else
                  if(m_game==G_9BALL)
                  {
                  if(bi==m_lowBall){
                     while(true){
                        m_lowBall++;
                        if(m_lowBall>=9||m_balls[m_lowBall].isLinked())
                           break;
                        }
                     }
                  score(m_player);
                  m_playAgain=true;
                  }
               else
                  {
                  score(m_player);
                  m_playAgain=true;
                  }

               if(!m_player&&!m_playScratch&&m_playAgain){
                  if(m_width>176)
                     opShow(OP_HAPPY);
                  }
               }
            }

         render();
         waitMs(16);

         changed=m_changed;
         }
      return changed;

      }

   boolean stepCue()
      {
      boolean running=true;
      if(!isRunning())
         {
         m_reset=true;
         running=false;
         }
      else
         {
         screenResize();
         renderWait();
         }
      return running;
      }

   /** True means stripes, false means solids. */
   void stripesOrSolids(boolean who)
      {
      m_playAgain=true;
      m_scoredif=0;
      m_score1.setNumber(0);
      m_score2.setNumber(0);

      m_playStripes=who;
      m_playSolids=!who;
      if(m_playSolids)
         {
         m_score1.setText("Solids ");
         m_score2.setText("Stripes ");
         }
      else
         {
         m_score1.setText("Stripes ");
         m_score2.setText("Solids ");
         }
      score2Layout();

      for(int i=0;i<15;i++)
         {
         if(!m_balls[i].isLinked())
            {
            if(i<=7)
               score(m_playSolids);
            else
               score(m_playStripes);
            }
         }
      if(m_player)
         m_score1.setAlpha(32768);
      else
         m_score2.setAlpha(32768);
      }

   void titleInit(){
      final int w0=128;
      final int h0=128;
      int xoff=w0-(m_width&(w0-1))>>1;
      for(int y=0;y<m_height;y+=h0){
         for(int x=-xoff;x<m_width;x+=w0){
            Vsprite p=new Vsprite();
            p.setImage(m_lib,MONEY);
            p.setXyi(x,y);
            add(p);
            }
         }

      Vsprite p=new Vsprite();
      p.setImage(m_lib,TITLE);

      int d;
      if(m_width<m_height)
         d=m_width;
      else
         d=m_height;
      {
      int w=p.getWidth();
      if(d<w)
         p.setScale((d<<15)/w);
      }
      addCenter(p);
      render();

      removeAll();
      m_lib.unload(MONEY,TITLE);
      }

   void topInsert(boolean win)
      {
      for(int i=8;i>0;i-=2)
         {
         prefWrite(PREFS_TOP+i,prefRead(PREFS_TOP+i-2));
         prefWrite(PREFS_TOP+i+1,prefRead(PREFS_TOP+i+1-2));
         }

      int flags=m_level;
      if(win)
         flags|=8;

      prefWrite(PREFS_TOP,(m_score1.getNumber()<<8)|m_score2.getNumber());
      prefWrite(PREFS_TOP+1,flags);
      }

   void topShow(boolean win)
      {
      Vsprite p=new Vsprite();
      p.setZ(-2);
      p.setColor(MENUCOLORBG);
      p.setWidthHeight(Vtext.getFontDefault().stringWidth("15\t15\t- $5,000"),0);
      if(win)
         p.addCenterBs("You Win!");
      else
         p.addCenterBs("You Lose");
      StringBuffer sb=new StringBuffer();
      for(int i=0;i<TOPN;i++)
         {
         int score=prefRead(PREFS_TOP+(i<<1));
         if(score==0)
            {
            p.addBs("--\t--\t--");
            }
         else
            {
            int flags=prefRead(PREFS_TOP+(i<<1)+1);
            sb.setLength(0);
            sb.append(String.valueOf(score>>8));
            sb.append('\t');
            sb.append(String.valueOf(score&0xFF));
            sb.append('\t');
            if((flags&8)==0)
               sb.append("- $");
            else
               sb.append("+ $");
            flags&=7;
            if(flags==0)
               sb.append("100");
            else if(flags==1)
               sb.append("500");
            else if(flags==2)
               sb.append("1,000");
            else
               sb.append("5,000");
            p.addBs(sb.toString());
            }
         }

      addCenter(p);

      while(isRunning()&&!screenResize()&&!keyAny()){
         renderWait();
         }

      p.off();
      p.removeAll();
      }

   void turn(){
      if(m_game==G_SNOOKER){
         if(m_lowBall>=15){
            m_ballOnColor=true;
            scorePrompt(m_ballName[m_lowBall-15]);
            }else if(m_ballOnColor){
            scorePrompt("");
            }else{
            scorePrompt("Red ");
            }
         }else{
         m_prompt.off();
         }
      if(m_player){
         m_score1.setAlpha(32768);
         m_score2.setAlpha(24576);
         m_opponent.off();
         menuGameShow();
         }else{
         menuOff();
         m_score1.setAlpha(24576);
         m_score2.setAlpha(32768);
         if(!m_opponent.isLinked()){
            if(m_scoredif-m_scoredif0>10){
               opShow(OP_SAD);
               }else{
               opShow(OP_NORMAL);
               }
            m_scoredif0=m_scoredif;
            }else if(m_display.time()-m_facetime>500){
            opShow(OP_NORMAL);
            }
         }
      if(m_game==G_8BALL&&!m_playSolids&&!m_playStripes){
         m_score1.setAlpha(24576);
         m_score2.setAlpha(24576);
         }
      }

   void unlock()
      {
      m_opponent.off();

      Vsprite p=new Vsprite();
      p.setColor(MENUCOLORBG);
      p.setWidthHeight(150,0);
      p.addCenterBs("Buy key to unlock");
      final int keylength=5;
      p.addCenterBs("Buy key to unlock");
      StringBuffer sb=new StringBuffer("PIN: ");

      String s=m_display.getPin();
      if(s.length()==0){
         sb.append(prefRead(PREFS_PIN));
         }else{
         sb.append(s);
         }

      p.addCenterBs(sb.toString());

      Vtext in=p.addCenterBottom("Enter key: ",6);

      addCenter(p);
      sb=new StringBuffer("_");
      in.setField(sb);
      int i=0;
      if(Vmenu.m_mouse){
         int y=p.m_height+16;
         p.m_height=y+128;
         int w=p.m_width;
         int xc=(w>>1)-4;
         new Vsprite(p,m_lib,IUP,xc,y+8);
         new Vsprite(p,m_lib,IDOWN,xc,y+128-24);

         int y1=y+54;
         new Vsprite(p,m_lib,ISELECT,xc,y1);
         new Vsprite(p,m_lib,ILEFT,16,y1);
         new Vsprite(p,m_lib,IRIGHT,w-16-8,y1);
         }
      while(isRunning()&&!screenResize()){
         char key=keyGet();
         if(key=='\u0005'&&m_mousex!=0&&Vmenu.m_mouse){
            key='\0';
            for(Vsprite ps=p.m_child;ps!=null;ps=ps.m_sibling){
               int id=ps.m_libi;
               if(id!=-1){
                  if(ps.pick(m_mousex,m_mousey,16)){
                     switch(id){
                        case IRIGHT:
                        key='\u0002';
                        break;
                        case ILEFT:
                        key='\u0001';
                        break;
                        case IUP:
                        key='\u0003';
                        break;
                        case IDOWN:
                        key='\u0004';
                        break;
                        case ISELECT:
                        key='\u0005';
                        break;
                        default:
                        break;
                        }
                     }
                  }
               }
            m_mousex=0;
            }

         boolean up=key=='\u0003';
         if(up||key=='\u0004'){
            if(i>0){
               i--;
               key=sb.charAt(i);
               sb.deleteCharAt(i);
               if(up){
                  if(key=='9'){
                     key='0';
                     }else{
                     key++;
                     }
                  }else{
                  if(key=='0'){
                     key='9';
                     }else{
                     key--;
                     }
                  }
               }else{
               key='0';
               }
            }else
            if(key=='\u0002')
            {
            key='0';
            }

         if(key>='0'&&key<='9'){
            if(i==keylength){
               sb.deleteCharAt(0);
               i--;
               }
            sb.insert(i++,key);
            in.setField(sb);
            }else{
            if(key=='\u0001'||key=='\b'||key=='\u007f'){
               if(i>0){
                  i--;
                  sb.deleteCharAt(i);
                  in.setField(sb);
                  }
               }else
               if(key=='\u0005'||key=='\n')
               {
               if(i>1)
                  {
                  sb.deleteCharAt(i);
                  if(sb.length()==keylength){
                     int k=Integer.parseInt(sb.toString());
                     if(k==prefRead(PREFS_KEY)){
                        m_keyTries++;
                        }else{
                        m_keyTries=0;
                        prefWrite(PREFS_KEY,k);
                        }
                     prefSave();
                     }
                  }
               break;
               }else
               if(key=='\u0006')
               {
               break;
               }
            }

         render();
         waitMs(1000/30);
         }
      p.off();
      p.removeAll();
      if(sb.length()>1&&eval()){
         p=new Vsprite();
         p.setColor(MENUCOLORBG);
         p.addCenterBs("The key and PIN");
         p.addCenterBs("do not agree.");
         p.addCenterBs("Both must match");
         p.addCenterBs("purchase info.");

         addCenter(p);
         render();
         while(isRunning()&&!screenResize()){
            char key=keyGet();
            if(key=='\u0005'||key=='\u0006'||key=='\n')
               break;
            waitMs(1000/30);
            }
         remove(p);
         p.removeAll();
         }
      }

   void waitKey(int ms){
      m_mousex=0;
      m_mousey=0;
      do{
         waitMs(1000/30);
         }while(!keyAny()&&(ms-=m_tlast)>0&&isRunning()&&!screenResize());
      }

   final boolean yesNo(String s0,String s1){
      boolean ret=false;
      Vmenu m=new Vmenu();
      m.add(s0);
      final char yes=s0.charAt(0);
      m.select(yes);

      m.add(s1);
      final char no=s1.charAt(0);

      mend(m);

      addCenter(m);
      while(isRunning()){
         if(screenResize()){
            m.off();
            addCenter(m);
            }
         char key=m.key(keyGet(),m_mousex,m_mousey);
         if(key==yes){
            ret=true;
            break;
            }else if(key==no){
            break;
            }
         render();
         waitMs(1000/30);
         }
      m.off();
      m.removeAllStar();
      return ret;
      }

   void zoom(int amt){
      m_camdist-=amt;
      if(m_camdist<ZOOM_MIN)
         m_camdist=ZOOM_MIN;
      if(m_camdist>ZOOM_MAX)
         m_camdist=ZOOM_MAX;
      lookAt();
      }

   }
